// Stand-in runtime: the platform's importService as the install job calls it (start an Excel import on an opened import page).
package standin.service;

public class BosImportService {

    /** Starts the import of the page's file, reporting into bos_importlog row {@code logId}. */
    public void startImport(String pageId, String logId) {
        throw new UnsupportedOperationException("not yet");
    }
}
