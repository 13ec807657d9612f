/*
 * Copies the package files of selected apps into a target folder, either as separate files or as
 * entries of one zip, and lists candidate storage roots for picking that folder. exportApps first
 * refreshes each item's name, package and version data from AppDataStore, then hands off to
 * exportToZip or copyApkFiles. Both walk the whole list, skip unselected items, ask the listener
 * whether to go on, and first pack items that have splits into a private temporary archive through
 * buildAppArchive, removing it once copied. Targets under the external storage root are opened as
 * DocumentFile streams, other paths as plain files. Only the Context constructor fills cacheRoots,
 * which scanStorageRoots reads.
 */
package com.jallevia.myapk.apk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.appinfo.ExportedApp;
import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.SafFileUtils;
import com.jallevia.myapk.storage.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApkExporter implements Serializable {
    /**
     * Callbacks fired during an export: onItemStart just before a split item is packed, onProgress
     * while bytes are copied, onFileWritten after each processed selected item, and onFinished
     * only when the item at the last list index is processed.
     */
    public interface ExportListener {
        void onItemStart(int count);
        void onFileWritten(String path);
        void onProgress(long current, long total);
        void onFinished();
        /**
         * current is the 1-based count of selected items reached so far, total is the size of the
         * whole list including unselected items; returning false stops the loop, and the export
         * still returns true.
         */
        boolean shouldContinue(int current, int total);
    }

    /**
     * Fixed mount points probed by scanStorageRoots; each is kept only when it exists, is readable
     * and does not repeat a root already found.
     */
    @SuppressLint("SdCardPath")
    private final static String[] sdCardPaths = new String[]{ "/storage/sdcard0",
        "/storage/sdcard1",
        "/storage/extsdcard",
        "/storage/sdcard0/external_sdcard",
        "/storage/extSdcard",
        "/storage/extSdCard",
        "/mnt/extsdcard",
        "/mnt/sdcard/external_sd",
        "/mnt/external_sd",
        "/mnt/media_rw/sdcard1",
        "/removable/microsd",
        "/mnt/emmc",
        "/storage/external_SD",
        "/storage/ext_sd",
        "/storage/removable/sdcard1",
        "/data/sdext",
        "/data/sdext2",
        "/data/sdext3",
        "/data/sdext4",
        "/mnt/Removable/MicroSD",
        "/Removable/MicroSD"
    };

    /**
     * Storage roots taken from the external cache directories; stays null when built with the
     * no-argument constructor or a null Context.
     */
    private List<String> cacheRoots;

    public ApkExporter(){

    }

    public ApkExporter(Context ctx){
        if(ctx != null){
            findExternalCacheRoots(ctx);
        }
    }

    /**
     * Returns null when the list is empty or idx is outside it, e.g. a list of size 1 with idx 1,
     * so callers fall back to a generated name.
     */
    private String itemAt(int idx, List<String> lst){
        if(AppUtils.isNotEmpty(lst) && (idx >= 0 && idx <= lst.size() - 1)){
            return lst.get(idx);
        }else{
            return null;
        }
    }

    // Packs the metadata, the icon and all apk files of the app into a private temporary zip
    public static String buildAppArchive(Context ctx, AppItem selectedItem){
        ZipOutputStream zipOutputStream = null;

        com.google.gson.Gson serializer = new com.google.gson.Gson();
        ExportedApp exportedApp = ExportedApp.from(selectedItem);
        // The temporary archive lives in the app's private files directory under the app name, so
        // callers later remove it with ctx.deleteFile using only the file name.
        String tmpFile = exportedApp.appName + "_tmp";
        try {
            // MODE_PRIVATE truncates any earlier file of the same name, so a leftover archive from
            // an earlier run is overwritten.
            zipOutputStream = new ZipOutputStream(
                ctx.openFileOutput(tmpFile, Context.MODE_PRIVATE));

            //aspk_meta_inf data
            ZipEntry ze = new ZipEntry("aspk_meta_inf");
            zipOutputStream.putNextEntry(ze);
            // The metadata entry holds the Gson JSON of ExportedApp, written with the platform
            // default charset, which is UTF-8 on Android.
            String aMetaInfData = serializer.toJson(exportedApp);
            zipOutputStream.write(aMetaInfData.getBytes());
            zipOutputStream.closeEntry();

            //icon
            String iconFile = exportedApp.appName + "_icon";
            ApkUtils apkUtils = new ApkUtils();
            // The icon comes from the base apk path; when it can't be loaded the archive simply
            // has no icon entry.
            Bitmap bitmap = apkUtils.loadIconBitmap(ctx, selectedItem.getSourceDir());
            if(bitmap != null) {
                // The bitmap goes through a private file first and is then streamed into the zip
                // entry, after which that file is deleted.
                FileOutputStream fileOutputStream = ctx.openFileOutput(iconFile, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();

                ze = new ZipEntry("icon");
                zipOutputStream.putNextEntry(ze);
                InputStream fis = ctx.openFileInput(iconFile);
                StorageUtils.copyStreamAndClose(fis, zipOutputStream, false);
                zipOutputStream.closeEntry();

                ctx.deleteFile(iconFile);
            }

            //apk
            List<File> files = new ArrayList<>();
            File apkFile = new File(selectedItem.getSourceDir());
            files.add(apkFile);
            // Each path in getSplitSourceDirs becomes one more zip entry next to the main apk. The
            // loop needs a non-null array.
            String externalApkFiles[] = selectedItem.getSplitSourceDirs();
            for(String externalApk : externalApkFiles){
                File ef = new File(externalApk);
                files.add(ef);
            }

            for(File file : files){
                // Entries are named by file name only, so the base apk and every split sit flat at
                // the zip root; two files with the same name would make putNextEntry throw and the
                // method return null.
                ze = new ZipEntry(file.getName());
                zipOutputStream.putNextEntry(ze);
                InputStream fis = new FileInputStream(file);
                StorageUtils.copyStreamAndClose(fis, zipOutputStream, false);
                zipOutputStream.closeEntry();
            }

            zipOutputStream.flush();
            // Closing is what writes the zip's central directory, so a failure there gives null.
            zipOutputStream.close();
            // The returned absolute path is what exportToZip and copyApkFiles read from instead of
            // the base apk.
            return ctx.getFileStreamPath(tmpFile).getAbsolutePath();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }catch (IOException e2){
            e2.printStackTrace();
        }finally {
            try {
                if (zipOutputStream != null)
                    zipOutputStream.close();
            }catch (IOException ex){}
        }
        // A null result makes the callers export the base apk alone, without its splits.
        return null;
    }

    private void findExternalCacheRoots(Context ctx){
        File cacheDirs[];
        // From KitKat there is one external cache directory per mounted storage volume, so each
        // volume yields its own root; older versions only see the primary one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            cacheDirs = ctx.getExternalCacheDirs();
        }else{
            cacheDirs = new File[]{ctx.getExternalCacheDir()};
        }

        if(cacheDirs != null && cacheDirs.length > 0){
            cacheRoots = new ArrayList<>();
            for(File cacheDir : cacheDirs){
                if(cacheDir != null) {
                    // The part before "/Android/" is the root of that storage
                    String path = cacheDir.getAbsolutePath();
                    String parts[] = path.split("/Android/");
                    if (parts.length > 0) {
                        // For example "/storage/emulated/0/Android/data/pkg/cache" gives
                        // "/storage/emulated/0"; an empty first part is skipped.
                        String root = parts[0];
                        if(root != null && root.length() > 0){
                            cacheRoots.add(root);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes every selected item as one entry of a single zip in exportDir and returns false if
     * the output can't be opened or any IOException occurs.
     */
    private boolean exportToZip(Context ctx, String exportDir, String filename,
                               List<? extends AppItem> sourceFiles, List<String> outNames, ExportListener exportListener){
        ZipOutputStream zos = null;
        try {
            // Without a name the zip is named by the current time in milliseconds.
            if(filename == null)
                filename = String.valueOf(System.currentTimeMillis());

            // The suffix is added only when missing, so "backup" becomes "backup.zip" and
            // "backup.zip" is left as is.
            if(!filename.endsWith(".zip"))
                filename += ".zip";

            String exportFile = exportDir + File.separatorChar + filename;
            OutputStream hos = null;
            File targetFile = new File(exportFile);
            // Paths under the external storage root are written through the Storage Access
            // Framework; others use a direct file stream.
            boolean isInExternalStorageRoot = StorageUtils.isInExternalStorageRoot(ctx, targetFile);
            if(!isInExternalStorageRoot) {
                hos = new FileOutputStream(exportFile);
            }else{
                DocumentFile documentFile = SafFileUtils.getDocumentFile(ctx, targetFile, false);
                if(documentFile != null) {
                    Uri documentUri = documentFile.getUri();
                    hos = ctx.getContentResolver().openOutputStream(documentUri);
                }
            }

            // No stream means no zip is created at all and the export reports failure.
            if(hos == null)
                return false;

            zos = new ZipOutputStream(hos);

            int selCnt = 0;
            int idx = 0;
            // idx runs over the whole list, including unselected items, so outNames must line up
            // with sourceFiles position by position.
            for (; idx < sourceFiles.size(); idx++) {
                AppItem appItem = sourceFiles.get(idx);
                if (!appItem.isSelected())
                    continue;

                selCnt++;
                if (exportListener != null && !exportListener.shouldContinue(selCnt, sourceFiles.size()))
                    break;

                String outName = itemAt(idx, outNames);
                if (outName == null) {
                    // Fallback name from app name, version code and version name, e.g.
                    // "Notes_12_1.2", which later gets ".apk" or the split extension.
                    outName = String.format("%1$s_%2$s_%3$s", appItem.getAppName(), appItem.getVersionCode(), appItem.getVersionName());
                }

                String archiveFile = null;
                // Only items with split paths are packed into an archive. Others are copied as
                // their source file.
                if (appItem.hasSplits()) {
                    if (exportListener != null) {
                        exportListener.onItemStart(selCnt);
                    }
                    archiveFile = buildAppArchive(ctx, appItem);
                }

                String file = null;
                if (archiveFile != null) {
                    // Packed split archives get the backup extension from AppSettings instead of
                    // ".apk".
                    outName = ApkUtils.withExtension(outName, AppSettings.getInstance().getBackupSplitExt());
                    file = archiveFile;
                } else {
                    file = appItem.getSourceDir();
                    if (!outName.endsWith(".apk")) {
                        outName += ".apk";
                    }
                }

                File apkFile = new File(file);
                // A missing or unreadable file adds no entry, yet onFileWritten below is still
                // called for the item.
                if (apkFile.exists() && apkFile.canRead()) {
                    ZipEntry zipEntry = new ZipEntry(outName);
                    zos.putNextEntry(zipEntry);
                    // Progress is counted in whole kilobytes: each read adds len / 1024, so an
                    // 8192-byte read adds 8 while a final 500-byte read adds 0, and the reported
                    // value can end below totalSize.
                    int totalSize = (int)(apkFile.length() / 1024);
                    int writtenSize = 0;
                    zipEntry.setSize(apkFile.length());

                    FileInputStream fis = new FileInputStream(apkFile);
                    try {
                        int len = 0;
                        byte[] bytes = new byte[8 * 1024];
                        while ((len = fis.read(bytes)) != -1) {
                            zos.write(bytes, 0, len);
                            writtenSize += len / 1024;
                            if (exportListener != null)
                                exportListener.onProgress(writtenSize, totalSize);
                        }
                    } finally {
                        fis.close();
                    }

                    zos.flush();
                    zos.closeEntry();
                    // The temporary archive is removed by name from the private files directory
                    // once its bytes are in the zip.
                    if (archiveFile != null) {
                        ctx.deleteFile(apkFile.getName());
                    }
                }

                if (exportListener != null)
                    exportListener.onFileWritten(exportFile);

                // onFinished depends on reaching the last list index, so it is not called if that
                // item is unselected or the listener stopped the loop earlier.
                if (idx == sourceFiles.size() - 1) {
                    if(exportListener != null) {
                        exportListener.onFinished();
                    }
                }
            }
            zos.flush();
            // Closing writes the zip's central directory, so its failure counts as an error.
            zos.close();
            return true;
        }catch (IOException ex){
            return false;
        }finally {
            // Closing again after a successful close does nothing, so this only matters when an
            // exception skipped the close above.
            try {
                if (zos != null) {
                    zos.close();
                }
            }catch (IOException ex){}
        }
    }

    /**
     * Copies each selected item to its own file in exportDir, creating the directory first, and
     * returns false at the first failure, leaving files already copied in place.
     */
    private boolean copyApkFiles(Context ctx, String exportDir, List<? extends AppItem> sourceFiles, List<String> outNames, ExportListener exportListener){

        File exportDf = new File(exportDir);
        if(!exportDf.exists()){
            exportDf.mkdirs();
        }

        // These streams are reassigned for each item; copyStream closes both, and the finally
        // block below covers the last ones when an exception interrupts.
        FileInputStream fis = null;
        OutputStream outStream = null;
        try{
            int selCnt = 0;
            for(int idx = 0; idx < sourceFiles.size(); idx++){
                AppItem appItem = sourceFiles.get(idx);
                if(!appItem.isSelected()) {
                    continue;
                }

                selCnt++;
                if(exportListener != null && !exportListener.shouldContinue(selCnt, sourceFiles.size())){
                    break;
                }

                int totalSize = 0;
                String fileToRead = appItem.getSourceDir();
                String fileNameForOutputFile = itemAt(idx, outNames);
                if(fileNameForOutputFile == null){
                    fileNameForOutputFile = String.format("%1$s_%2$s_%3$s", appItem.getAppName(), appItem.getVersionCode(), appItem.getVersionName());
                }

                String archiveFile = null;
                File apkFile;
                if(appItem.hasSplits()){
                    if(exportListener != null){
                        exportListener.onItemStart(selCnt);
                    }

                    archiveFile = buildAppArchive(ctx, appItem);
                    // If packing fails, the base apk path is copied instead, with the ".apk"
                    // naming of the else branch below.
                    if(archiveFile != null){
                        fileToRead = archiveFile;
                        apkFile = new File(fileToRead);
                    }else{
                        apkFile = new File(fileToRead);
                    }
                }else{
                    apkFile = new File(fileToRead);
                }

                String exportFile = null;
                if(apkFile.exists() && apkFile.canRead()) {
                    totalSize = (int)(apkFile.length() / 1024);
                    fis = new FileInputStream(apkFile);
                    boolean exportFailed;

                    // Slashes would turn the name into a subpath, so "A/B" becomes "A_B".
                    fileNameForOutputFile = fileNameForOutputFile.replace("/", "_");
                    if(archiveFile != null){
                        String currentExtension = AppSettings.getInstance().getBackupSplitExt();
                        fileNameForOutputFile = ApkUtils.withExtension(fileNameForOutputFile, currentExtension);
                    }else {
                        // Sources that isPackageArchive accepts keep their own extension; the rest
                        // get ".apk" appended when missing.
                        if (!ApkUtils.isPackageArchive(appItem.getSourceDir())) {
                            if (!fileNameForOutputFile.endsWith(".apk")) {
                                fileNameForOutputFile += ".apk";
                            }
                        } else {
                            String currentExtension = ApkUtils.getExtension(appItem.getSourceDir());
                            fileNameForOutputFile = ApkUtils.withExtension(fileNameForOutputFile, currentExtension);
                        }
                    }

                    exportFile = exportDir + "/" + fileNameForOutputFile;
                    // Compares the target path string with the source path, so exporting into the
                    // folder that already holds the source stops the whole export with false.
                    if(!exportFile.equals(apkFile.getAbsolutePath())) {
                        File targetFile = new File(exportFile);
                        boolean isInExternalStorageRoot = StorageUtils.isInExternalStorageRoot(ctx, targetFile);
                        if(!isInExternalStorageRoot) {
                            outStream = new FileOutputStream(exportFile);
                        }else{
                            DocumentFile documentFile = SafFileUtils.getDocumentFile(ctx, targetFile, false);
                            if(documentFile != null) {
                                Uri documentUri = documentFile.getUri();
                                outStream = ctx.getContentResolver().openOutputStream(documentUri);
                            }
                        }

                        if(outStream == null){
                            return false;
                        }

                        // copyStream closes both the input and output stream whatever happens, so
                        // nothing here reuses them.
                        exportFailed = !copyStream(outStream, fis, totalSize, exportListener);
                        if(archiveFile != null){
                            ctx.deleteFile(apkFile.getName());
                        }

                        if(exportFailed){
                            return false;
                        }
                    }else{
                        // Source and target are the same file
                        return false;
                    }
                }

                if(exportListener != null)
                    exportListener.onFileWritten(exportFile);

                // Like exportToZip, onFinished fires only when the item at the last list index is
                // processed.
                if(idx == sourceFiles.size() - 1) {
                    if(exportListener != null) {
                        exportListener.onFinished();
                    }
                }
            }

            return true;
        }catch (FileNotFoundException ex){
            return false;
        }finally{
            try {
                if (fis != null)
                    fis.close();
            }catch (IOException ex){

            }

            try{
                if (outStream != null) {
                    outStream.close();
                }
            }catch (IOException ex){

            }
        }
    }

    /**
     * Copies in 8 KB chunks, reporting progress in whole kilobytes, and returns false on any
     * IOException; both streams are closed in every case.
     */
    private boolean copyStream(OutputStream outputStream, FileInputStream in, long totalSize, ExportListener exportListener){
        int len;
        int writtenSize = 0;
        byte[] buffer = new byte[8 * 1024];
        try {
            while ((len = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
                writtenSize += len / 1024;
                if (exportListener != null)
                    exportListener.onProgress(writtenSize, totalSize);
            }

            outputStream.flush();
            return true;
        }catch (IOException ex) {
            return false;
        }finally{
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }

            try{
                if(outputStream != null){
                    outputStream.close();
                }
            }catch (IOException ex){}
        }
    }

    // A directory counts as already found when its listing equals that of a found one
    private boolean containsSameDirectory(List<String> items, String dir){
        // list() gives null for a path that isn't a readable directory, which makes sameEntries
        // false and leaves only the exact path match at the end.
        String fileList1[] = new File(dir).list();
        for(String item : items){
            File dirFile = new File(item);
            String fileList2[] = dirFile.list();
            if(sameEntries(fileList1, fileList2)){
                return true;
            }
        }

        return items.contains(dir);
    }

    /**
     * Compares listings position by position, so the same names in a different order count as
     * different directories; a null listing never matches.
     */
    private boolean sameEntries(String fileList1[], String fileList2[]){
        if(fileList1 == null || fileList2 == null || fileList1.length != fileList2.length){
            return false;
        }

        for(int idx = 0; idx < fileList1.length; idx++){
            if(!fileList1[idx].equals(fileList2[idx])){
                return false;
            }
        }

        return true;
    }

    /**
     * Builds roots in order: primary external storage, then cache-derived roots, then the fixed
     * probe paths, skipping any whose listing matches a root already found; each becomes a
     * partially selected TreeItem carrying the path as name2.
     */
    public List<TreeItem> scanStorageRoots(){
        List<String> foundRoot = new ArrayList<>();
        foundRoot.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        if(AppUtils.isNotEmpty(cacheRoots)){
            for(String root : cacheRoots){
                if(!containsSameDirectory(foundRoot, root)){
                    foundRoot.add(root);
                }
            }
        }

        for(String path : sdCardPaths){
            File rootPath = new File(path);
            if(rootPath.exists() && rootPath.canRead() && !foundRoot.contains(path) && (!containsSameDirectory(foundRoot, path))){
                foundRoot.add(path);
            }
        }

        if(AppUtils.isNotEmpty(foundRoot)){
            List<TreeItem> treeItems = new ArrayList<>();
            for(String path : foundRoot){
                TreeItem treeItem = new TreeItem();
                treeItem.setName2(path);
                treeItem.setPartiallySelected(true);
                treeItems.add(treeItem);
            }

            return treeItems;
        }

        return null;
    }

    /**
     * Wraps one source path and its split paths as a single selected item, with outName at index 0
     * so it matches that item; a null outName makes the exporter generate one.
     */
    public boolean exportSingleApp(Context ctx, String exportDir, String sourceFile, String splitPaths[], String outName,
                                   boolean isZip, String zipFile, ExportListener exportListener){
        List<AppItem> selectedFiles = new ArrayList<>();
        AppItem appItem = new AppItem();
        appItem.setSourceDir(sourceFile);
        appItem.setSplitSourceDirs(splitPaths);
        appItem.setSelected(true);
        selectedFiles.add(appItem);
        List<String> names = new ArrayList<>();
        names.add(outName);
        return exportApps(ctx, exportDir, selectedFiles, names, isZip, zipFile, exportListener);
    }

    /**
     * Fills name, package, version, SDK and build type from AppDataStore by source path before
     * exporting, so generated file names use those values; items without stored details keep their
     * current fields.
     */
    public boolean exportApps(Context ctx, String exportDir,
                              List<? extends AppItem> sourceFiles, List<String> outNames,
                              boolean isZip, String zipFile, ExportListener exportListener){

        for(AppItem appItem : sourceFiles){
            AppDetail appDetail = AppDataStore.getInstance().takeItem(appItem.getSourceDir(), true);
            if(appDetail != null){
                appItem.setAppName(appDetail.appName);
                appItem.setPackageName(appDetail.packageName);
                appItem.setVersionCode(appDetail.versionCode);
                appItem.setVersionName(appDetail.versionName);
                appItem.setMinSdk(appDetail.minSdk);
                appItem.setTargetSdk(appDetail.targetSdk);
                appItem.setBuildType(appDetail.buildType);
            }
        }

        if(isZip){
            return exportToZip(ctx, exportDir, zipFile, sourceFiles, outNames, exportListener);
        }else{
            return copyApkFiles(ctx, exportDir, sourceFiles, outNames, exportListener);
        }
    }
}
