// Stand-in for the client's sign-in, registration and feedback services: accounts and feedback
// are kept on this machine, in memory, and sent nowhere.
package com.callerio.jeb.client.jebio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JebIoService {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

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
     * Create an account. Emails are compared regardless of case.
     * 
     * @throws IOException if the email is not one, the password is empty, or the email already
     *             has an account
     */
    public synchronized void register(String email, String password) throws IOException {
        email = email.trim().toLowerCase();
        if(!EMAIL.matcher(email).matches()) {
            throw new IOException("Not a valid email address: " + email);
        }
        if(password.isEmpty()) {
            throw new IOException("The password is empty");
        }
        if(accounts.containsKey(email)) {
            throw new IOException("An account already exists for " + email);
        }
        accounts.put(email, password);
    }

    /**
     * @return true if the email has an account with that password
     */
    public synchronized boolean login(String email, String password) {
        return password.equals(accounts.get(email.trim().toLowerCase()));
    }

    /**
     * @param email the sender's email for a reply, or an empty string
     * @throws IOException if the message is blank, or the email is given and not one
     */
    public synchronized void sendFeedback(int type, String email, String message) throws IOException {
        email = email.trim();
        if(message.isBlank()) {
            throw new IOException("The message is empty");
        }
        if(!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            throw new IOException("Not a valid email address: " + email);
        }
        feedbacks.add(new Feedback(type, email, message));
    }

    public synchronized List<Feedback> getFeedbacks() {
        return new ArrayList<>(feedbacks);
    }
}
