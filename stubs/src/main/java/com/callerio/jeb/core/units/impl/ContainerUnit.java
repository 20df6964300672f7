// Stand-in for the analysis engine: a folder or a zip archive, whose children are its entries.
package com.callerio.jeb.core.units.impl;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.input.BytesInput;
import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.output.table.impl.StaticTableDocument;
import com.callerio.jeb.core.output.tree.impl.Node;
import com.callerio.jeb.core.output.tree.impl.StaticTreeDocument;
import com.callerio.jeb.core.units.IBinaryUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.NotificationType;
import com.callerio.jeb.util.events.EventSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContainerUnit extends AbstractUnit {
    /** The folder or the zip file; null for a folder inside a zip archive. */
    private final IInput input;

    public ContainerUnit(String name, IInput input, IUnitCreator parent, EventSource parentSource) {
        super(name, parent, parentSource);
        this.input = input;
    }

    private boolean isFolder() {
        return input == null || input instanceof FileInput && ((FileInput)input).getFile().isDirectory();
    }

    @Override
    protected boolean processInternal() {
        if(input == null) {
            // a folder of a zip archive: its entries were added when the archive was read
            return true;
        }
        if(isFolder()) {
            File[] files = ((FileInput)input).getFile().listFiles();
            if(files == null) {
                return false;
            }
            Arrays.sort(files);
            for(File f : files) {
                addChild(UnitFactory.create(f.getName(), new FileInput(f), this, this));
            }
            return true;
        }
        try(InputStream in = input.getStream(); ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while((e = zin.getNextEntry()) != null) {
                addEntry(e.getName(), e.isDirectory() ? null : zin.readAllBytes());
            }
        }
        catch(IOException e) {
            // the entries read so far are kept
            notify(NotificationType.CORRUPTION, "The archive could not be read entirely: " + e.getMessage(), null);
        }
        return true;
    }

    /** Add an archive entry under the folders of its path, creating them as needed. */
    private void addEntry(String path, byte[] data) {
        String[] names = path.split("/");
        ContainerUnit folder = this;
        int folderCount = data == null ? names.length : names.length - 1;
        for(int i = 0; i < folderCount; i++) {
            if(names[i].isEmpty()) {
                continue;
            }
            folder = folder.getOrCreateFolder(names[i]);
        }
        if(data != null) {
            String name = names[names.length - 1];
            folder.addChild(UnitFactory.create(name, new BytesInput(name, data), folder, folder));
        }
    }

    private ContainerUnit getOrCreateFolder(String name) {
        for(IUnit child : getChildren()) {
            if(child instanceof ContainerUnit && ((ContainerUnit)child).input == null && child.getName().equals(name)) {
                return (ContainerUnit)child;
            }
        }
        ContainerUnit folder = new ContainerUnit(name, null, this, this);
        addChild(folder);
        folder.process();
        return folder;
    }

    @Override
    public String getFormatType() {
        return isFolder() ? "folder" : "zip";
    }

    @Override
    public String getDescription() {
        return String.format("%s: %d entries", isFolder() ? "Folder" : "Zip archive", getChildren().size());
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
        formatter.add("Entries", () -> {
            StaticTableDocument doc = new StaticTableDocument("Name", "Type", "Size");
            for(IUnit child : getChildren()) {
                String size = child instanceof IBinaryUnit ? "" + ((IBinaryUnit)child).getInput().getCurrentSize()
                        : "";
                doc.addRow(child.getName(), child.getFormatType(), size);
            }
            return doc;
        });
        formatter.add("Tree", () -> new StaticTreeDocument(buildNodes(this), 1));
    }

    private static List<Node> buildNodes(IUnit unit) {
        List<Node> nodes = new ArrayList<>();
        for(IUnit child : unit.getChildren()) {
            Node node = new Node(child.getName());
            for(Node n : buildNodes(child)) {
                node.addChild(n);
            }
            nodes.add(node);
        }
        return nodes;
    }
}
