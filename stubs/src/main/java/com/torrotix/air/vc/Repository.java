/* Stand-in for the maker's versioned store library (not served by any registry): only the members this project calls. */
package com.torrotix.air.vc;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The versioned store. Version n of a path is the file "&lt;directory&gt;/&lt;path&gt;/n.xml",
 * the path's '/' separated parts being sub-folders; the root element carries the commit number
 * in the attribute "vcCommit", and a deletion is a "&lt;deleted vcCommit="..."/&gt;" document.
 * The last commit number of the whole store is kept in "&lt;directory&gt;/.commit". A commit holds
 * a JVM-wide monitor and a file lock on ".commit", so processes on one machine can share a store.
 * <p>
 * Each thread is one unit of work: the objects it saves, and the latest versions it restores, are
 * remembered by path until {@link #commit()} or {@link #rollback()}. Nothing reaches the disk
 * before {@link #commit()}.
 */
public class Repository {

    private static final Object LOCK = new Object();
    private static final String COMMIT_FILE = ".commit";
    private static final String COMMIT_ATTRIBUTE = "vcCommit";
    private static final String DELETED_ELEMENT = "deleted";

    private final File directory;
    private final VCHelperRegistry registry;
    private final ThreadLocal<Map<String, Persistent>> remembered =
            ThreadLocal.withInitial(LinkedHashMap::new);

    public Repository(File directory, VCHelperRegistry registry) {
        this.directory = directory;
        this.registry = registry;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create " + directory);
        }
    }

    /**
     * Marks the object dirty and remembers it, so the next {@link #commit()} writes it.
     * @throws IllegalArgumentException when the object has no path
     */
    public void saveOrUpdate(Persistent object) {
        PersistenceData data = object.getPersistenceData();
        if (data.getPath() == null) {
            throw new IllegalArgumentException("A versioned object needs a path");
        }
        data.setDirty(true);
        remembered.get().put(data.getPath(), object);
    }

    public <T extends Persistent> T restore(Handle handle) {
        return restore(handle, false);
    }

    /**
     * Reads the version the handle names. For the latest version (-1) an object of that path
     * already remembered in this thread is returned as it is, or null when it is marked deleted;
     * a latest version read from disk is remembered, an older one is not.
     * @param skipVersionCount leave the version count of the result at 0
     * @return null when the path has no such version or the version is a deletion
     */
    @SuppressWarnings("unchecked")
    public <T extends Persistent> T restore(Handle handle, boolean skipVersionCount) {
        String path = handle.getPath();
        Map<String, Persistent> objects = remembered.get();
        if (handle.getVersion() == -1 && objects.containsKey(path)) {
            Persistent object = objects.get(path);
            return object.getPersistenceData().isDeleted() ? null : (T) object;
        }

        File folder = folder(path);
        int count = countVersions(folder);
        int version = handle.getVersion() == -1 ? count : handle.getVersion();
        if (version < 1 || version > count) {
            return null;
        }
        Element root = read(new File(folder, version + ".xml")).getDocumentElement();
        if (root.getTagName().equals(DELETED_ELEMENT)) {
            return null;
        }
        XMLVCHelper<?> helper = registry.getHelperForElementName(root.getTagName());
        if (helper == null) {
            throw new IllegalStateException("No helper for element " + root.getTagName());
        }

        T result = (T) helper.toObject(root);
        PersistenceData data = result.getPersistenceData();
        data.setPath(path);
        data.setRelativeVersion(version);
        data.setVersionCount(skipVersionCount ? 0 : count);
        data.setCommit(Long.parseLong(root.getAttribute(COMMIT_ATTRIBUTE)));
        data.setDirty(false);
        if (version == count) {
            objects.putIfAbsent(path, result);
        }
        return result;
    }

    /**
     * Writes every remembered dirty object as the next version of its path (a deleted one as a
     * deletion), all under one new commit number, then forgets all remembered objects.
     */
    public void commit() {
        try {
            List<Persistent> dirty = new ArrayList<Persistent>();
            for (Persistent object : remembered.get().values()) {
                if (object.getPersistenceData().isDirty()) {
                    dirty.add(object);
                }
            }
            if (!dirty.isEmpty()) {
                write(dirty);
            }
        }
        finally {
            remembered.remove();
        }
    }

    /**
     * Forgets all remembered objects without writing.
     */
    public void rollback() {
        remembered.remove();
    }

    /**
     * Writes each object, or a deletion when it is deleted, as the next version of its path, all
     * under one new commit number, and updates their PersistenceData.
     */
    @SuppressWarnings("unchecked")
    private void write(List<Persistent> objects) {
        List<Document> documents = new ArrayList<Document>();
        for (Persistent object : objects) {
            Document document = newDocument();
            Element root;
            if (object.getPersistenceData().isDeleted()) {
                root = document.createElement(DELETED_ELEMENT);
            }
            else {
                XMLVCHelper<Persistent> helper = (XMLVCHelper<Persistent>) registry.getHelperForClass(object.getClass());
                if (helper == null) {
                    throw new IllegalArgumentException("No helper for " + object.getClass().getName());
                }
                root = helper.toXML(object, document);
            }
            document.appendChild(root);
            documents.add(document);
        }

        synchronized (LOCK) {
            try (RandomAccessFile counter = new RandomAccessFile(new File(directory, COMMIT_FILE), "rw");
                    FileLock lock = counter.getChannel().lock()) {
                String last = counter.readLine();
                long commit = last == null ? 1 : Long.parseLong(last.trim()) + 1;
                counter.seek(0);
                counter.setLength(0);
                counter.writeBytes(Long.toString(commit));

                for (int i = 0; i < objects.size(); i++) {
                    PersistenceData data = objects.get(i).getPersistenceData();
                    Document document = documents.get(i);
                    File folder = folder(data.getPath());
                    int version = countVersions(folder) + 1;
                    document.getDocumentElement().setAttribute(COMMIT_ATTRIBUTE, Long.toString(commit));
                    folder.mkdirs();
                    File temp = new File(folder, version + ".xml.tmp");
                    try (OutputStream out = new FileOutputStream(temp)) {
                        TransformerFactory.newInstance().newTransformer()
                                .transform(new DOMSource(document), new StreamResult(out));
                    }
                    Files.move(temp.toPath(), new File(folder, version + ".xml").toPath(),
                            StandardCopyOption.ATOMIC_MOVE);

                    data.setRelativeVersion(version);
                    data.setVersionCount(version);
                    data.setCommit(commit);
                    data.setDirty(false);
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            catch (Exception e) {
                throw new IllegalStateException("Cannot write commit to " + directory, e);
            }
        }
    }

    private File folder(String path) {
        File result = directory;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                result = new File(result, part);
            }
        }
        return result;
    }

    private static int countVersions(File folder) {
        int count = 0;
        while (new File(folder, (count + 1) + ".xml").isFile()) {
            count++;
        }
        return count;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document read(File file) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
