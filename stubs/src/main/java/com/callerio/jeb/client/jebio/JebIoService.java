// Stand-in for the client's registration and feedback services: accounts and feedback
// are kept on this machine, in memory, and sent nowhere.
package com.callerio.jeb.client.jebio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JebIoService {
    /**
     * One feedback message that was sent.
     */
    public static class Feedback {
        public final int type;
        public final String email;
        public final String message;

        Feedback(int type, String email, String message) {
            this.type = type;
            this.email = email;
            this.message = message;
        }
    }

    private final Map<String, String> accounts = new HashMap<>();
    private final List<Feedback> feedbacks = new ArrayList<>();

    /**
     * Create an account.
     * 
     * @throws IOException if the email or the password is empty, or the email already has an
     *             account
     */
    public synchronized void register(String email, String password) throws IOException {
        if(email.isBlank()) {
            throw new IOException("An email is required");
        }
        if(password.isEmpty()) {
            throw new IOException("A password is required");
        }
        if(accounts.containsKey(email)) {
            throw new IOException("An account already exists for " + email);
        }
        accounts.put(email, password);
    }

    /**
     * @param email the sender's email for a reply, or an empty string
     * @throws IOException if the message is empty
     */
    public synchronized void sendFeedback(int type, String email, String message) throws IOException {
        if(message.isBlank()) {
            throw new IOException("The message is empty");
        }
        feedbacks.add(new Feedback(type, email, message));
    }

    public synchronized List<Feedback> getFeedbacks() {
        return new ArrayList<>(feedbacks);
    }
}
