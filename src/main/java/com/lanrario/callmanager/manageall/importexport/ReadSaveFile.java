/*
 * Reads and writes one Java-serialized file: a PassObject holding a hint and password, then the
 * list of ItemTitle entries, then one List<LocationItem> per entry in the same order. Out.save
 * writes that sequence. In reads the PassObject in its constructor and leaves the stream
 * positioned so that read can pull the rest once the caller supplies the matching password. The
 * input stream and its open flag are static, so only one In is open at a time across all
 * instances, and creating a new In closes the previous one.
 */
package com.lanrario.callmanager.manageall.importexport;

import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class ReadSaveFile {

    private File file;
    public static final String ext = ".cfm";
    private static boolean isOpen = false;
    private static ObjectInputStream ois;

    static class PassObject implements Serializable{

        /**
         * Must stay unchanged, or files saved earlier fail to deserialize with
         * InvalidClassException.
         */
        private static final long serialVersionUID = -2551367659195940562L;

        public String hint;
        public String password;
    }

    public Out createOut() {
        return new Out();
    }

    public class In {
        private PassObject passobject;

        private List<ItemTitle> sims;
        private List<List<LocationItem>> locations;

        public In() throws IOException, ClassNotFoundException {
            // Closes a reader still open from an earlier In, because ois is shared.
            if (isOpen) {
                ois.close();
            }
            FileInputStream fis = new FileInputStream(file);
            try {
                ois = new ObjectInputStream(fis) {
                    // Only this app's records and the lists holding them are read from a file.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        // The && binds tighter than ||, so a java.util class must both start with
                        // "java.util." and end with "List". Array descriptors start with "[".
                        if (!(name.startsWith("com.lanrario.callmanager.") || name.startsWith("[")
                                || name.startsWith("java.util.") && name.endsWith("List")))
                            throw new InvalidClassException(name, "Not a record");
                        return super.resolveClass(desc);
                    }
                };

                passobject = (PassObject) ois.readObject();
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                // Closes the file before rethrowing so the handle is not left open.
                fis.close();
                throw e;
            }

            isOpen = true;
        }

        public boolean hasPassword() throws StreamCorruptedException {
            try {
                // An empty password means the file was saved without one. A missing password field
                // is reported as a corrupt file.
                return !passobject.password.equals("");
            }
            catch (NullPointerException e) {
                throw new StreamCorruptedException("Corrupted or invalid file");
            }
        }

        public boolean isPasswordCorrect(String pass) {
            return passobject.password.equals(pass);
        }

        public String getHint() {
            return passobject.hint;
        }

        public void read(String passSent) throws IOException, ClassNotFoundException {
            // Plain string comparison; the rest of the stream is read only after it matches.
            if (!passSent.equals(passobject.password))
                throw new IllegalArgumentException("Wrong password");

            sims = (List<ItemTitle>) ois.readObject();
            // The number of location lists comes from the sims count: three sims means three
            // further readObject calls, matching save.
            int listnum = sims.size();

            locations = new ArrayList<>();
            for (int i = 0; i < listnum; i++)
                locations.add((List<LocationItem>) ois.readObject());
        }

        public boolean close() throws IOException {
            // Returns false when no reader is open, for example after an earlier close.
            if (isOpen) {
                ois.close();
                isOpen = false;
                return true;
            }
            return false;
        }

        public List<ItemTitle> getSims() {
            return sims;
        }

        public List<List<LocationItem>> getLocations() {
            return locations;
        }
    }

    public class Out {
        public String getPath()
        {
            return file.getAbsolutePath();
        }

        public void save(String pass, String hint, List<ItemTitle> sims, List<List<LocationItem>> locations) throws IOException {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);

                PassObject passob = new PassObject();
                passob.hint = hint;
                passob.password = pass;
                oos.writeObject(passob);

                oos.writeObject(sims);

                // Written in list order with no count, so In relies on locations having one entry
                // per sim.
                for (List<LocationItem> simLocations : locations) {
                    oos.writeObject(simLocations);
                }

                // Closing oos flushes its buffered data; fos is closed in finally even when
                // writing fails.
                oos.close();
            } finally {
                fos.close();
            }
        }
    }

    public ReadSaveFile(String path) {
        file = new File(path);
    }
}
