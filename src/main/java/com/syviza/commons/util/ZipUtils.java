/*
 * Compresses a file or a directory tree into a zip archive, and extracts zip archives into a
 * destination directory. The public zipFile overloads open the archive stream and hand off to a
 * private recursive writer. That writer adds one entry per regular file and names directory
 * contents under their parent's path. The two unzip methods stream entries one at a time, reject
 * any entry that would resolve outside the destination, create the needed folders and print a
 * CRC32 of the archive bytes read. unzipEnbFile also prints progress lines.
 */
package com.syviza.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A util for compress and uncompress files anto zip format.
 */
public final class ZipUtils {
    public static final String SUFFIX_ZIP = ".zip";
    
    /**
     * 定义缓冲区
     */
    protected static final int BUFF_SIZE = 10 * 1024; 

    /**
     * Uses an empty archive comment; isOmitName decides whether the top-level file name is left
     * out of entry names.
     */
    public static void zipFile(String filePath, String zipFilePath, boolean isOmitName) throws FileNotFoundException, IOException {
        zipFile(filePath, zipFilePath, "", isOmitName);
    }

    /**
     * Keeps the top-level name, so zipping a directory docs gives entries like docs/a.txt on a
     * system whose separator is '/'.
     */
    public static void zipFile(String filePath, String zipFilePath) throws FileNotFoundException, IOException {
        zipFile(filePath, zipFilePath, false);
    }

    public static void zipFile(String filePath, String zipFilePath, String comment, boolean isOmitName) throws FileNotFoundException, IOException {
    	ZipOutputStream outputStream = null;
    	try {
    		// 构造ZipOutputStream输出流
    		outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath), BUFF_SIZE));
    		// Recursion starts with an empty base path, so entry names begin at the given file or,
    		// with isOmitName, directly at a directory's children.
    		zipFile(new File(filePath), outputStream, "", comment, isOmitName);
		} finally {
			// The stream is null if FileOutputStream's constructor threw; ZipOutputStream writes
			// the archive's closing directory on close, so the zip is complete only after this
			// runs.
			if(outputStream != null){
				outputStream.close();
			}
		}
    }

    public static void zipFile(String filePath, String zipFilePath, String comment) throws FileNotFoundException, IOException {
        zipFile(filePath, zipFilePath, comment, false);
    }

    /**
     * 压缩文件
     * @param file
     * @param outputStream
     * @param basePath 所压缩文件基于的路径
     * @param comment
     * @param isOmitName
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void zipFile(File file, ZipOutputStream outputStream, String basePath, String comment, boolean isOmitName) throws FileNotFoundException, IOException {
    	// The separator is added only after a non-blank base path, so top-level entries get no
    	// leading separator.
    	StringBuilder entryNameBuilder = new StringBuilder().append(basePath).append(basePath.trim().length() == 0 ? "" : File.separator);
    	if(!isOmitName){
    		entryNameBuilder.append(file.getName());
    	}
    	String entryName = entryNameBuilder.toString();
        // Any path that is not a directory lands here, including one that does not exist, and
        // FileInputStream then throws FileNotFoundException.
        if (!file.isDirectory()) {
        	// 缓冲区
        	byte buf[] = new byte[BUFF_SIZE];
            BufferedInputStream bufferedInputStream = new BufferedInputStream (new FileInputStream(file), BUFF_SIZE);
            try {
                // 构造ZipEntry对象, zipEntryName,在Zip文件中的文件名和目录
                ZipEntry zipEntry = new ZipEntry(entryName);
                // 将ZipEntry加入到ZipOutputStream中
                outputStream.putNextEntry(zipEntry);
                // 设置Comment
                outputStream.setComment(comment);
                // 读取输入流数据发送到父ZipOutputStream对象写入
                int readLen = 0;
                // 读取输入流数据
                while ((readLen = bufferedInputStream.read(buf)) != -1) {
                	outputStream.write(buf, 0, readLen);
                }
            } finally {
                // 关闭输入流
                bufferedInputStream.close();
            }
            // 刷新，将内存中缓存的数据全部写到磁盘中去
            outputStream.flush();
            //完成一个ZipEntry
            outputStream.closeEntry();
        } else if (file.isDirectory()) {
            // Directories get no entry of their own, so an empty folder adds nothing. Recursion
            // uses the four-argument form, so isOmitName applies only at the top level.
            File[] fileList = file.listFiles();
            // 如果是文件夹，递归进行压缩
            for (File file2 : fileList) {
                zipFile(file2, outputStream, entryName, comment);
            }
        }

    }

    private static void zipFile(File file, ZipOutputStream outputStream, String basePath, String comment) throws FileNotFoundException, IOException {
    	zipFile(file, outputStream, basePath, comment, false);
    }
    
    /**
     * 解压文件;
     * 把所给的zipped(zip或者jar)资源的所有entries解压缩到给定的目录下
     * @param zipFilePath
     * @param destPath
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void unzipFile(String zipFilePath, String destPath) throws FileNotFoundException, IOException{
    	// Checked first so the exception message names the archive path.
    	if(!new File(zipFilePath).exists()){
    		throw new FileNotFoundException(zipFilePath + "所指文件不存在");
    	}
        //创建输入对象;用来读取Zip文档
        FileInputStream inputStream = new FileInputStream(zipFilePath);
        // 读取时计算CRC32校验和
        CheckedInputStream csumi = new CheckedInputStream(inputStream, new CRC32());
        // CheckedInputStream sits beneath ZipInputStream, so the checksum covers the raw archive
        // bytes consumed, not the extracted contents.
        ZipInputStream zipInputStream = new ZipInputStream(csumi);
        // Entry data is read through this buffer. Each entry is read until -1, which empties the
        // buffer before getNextEntry moves the shared ZipInputStream to the next entry.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
        BufferedOutputStream outputStream = null;
        ZipEntry zipEntry = null;
        try {
            // 读取条目
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                String entryName = zipEntry.getName();
                //判断该ZipEntry是否是一个目录
                if (zipEntry.isDirectory()) {
                    // resolveEntryFile throws IOException for a name such as ../x, which stops
                    // extraction; the finally block still closes the streams.
                    File f = resolveEntryFile(destPath, entryName);
                    if(!f.exists()){
                        f.mkdirs();
                    }
                }else{
                    //创建输出文件
                    File f = resolveEntryFile(destPath, entryName);
                    // The parent folder is made only when the file is new; an existing file is
                    // overwritten by the FileOutputStream below.
                    if (!f.exists()) {
                        (new File(f.getParent())).mkdirs();
                        f.createNewFile();
                    }
                    outputStream = new BufferedOutputStream(new FileOutputStream(f));
                    // 定义缓冲去，提高读取速度
                    byte[] buf = new byte[BUFF_SIZE];
                    int readLen = 0;
                    // 每次最多读取BUFF_SIZE长度的内容
                    readLen = bufferedInputStream.read(buf);
                    while (readLen != -1) {
                        outputStream.write(buf, 0, readLen);
                        readLen = bufferedInputStream.read(buf);
                    };
                    // Closing after each entry flushes the buffer and releases the file before the
                    // variable is reused for the next entry.
                    outputStream.close();
                }
            }
        } finally {
            // A refused entry or a failed write still closes the archive and the file being written.
            if (outputStream != null) {
                outputStream.close();
            }
            // Closing the outer buffer also closes the ZipInputStream, CheckedInputStream and file
            // stream beneath it.
            bufferedInputStream.close();
        }
        // Reached only when extraction finished without an exception.
        System.out.println("Checksum: " + csumi.getChecksum().getValue());

    }

    /**
     * Same extraction as unzipFile, but with console progress lines and no existence check up
     * front, so FileInputStream throws FileNotFoundException itself. Parent folders are created
     * through FileUtils.ensureFolderExistence from the entry name rather than from the resolved
     * file.
     */
    public static void unzipEnbFile(String zipFilePath, String destPath) throws FileNotFoundException, IOException{
    	System.out.println("Start reading archive file...");
        //创建输入对象;用来读取Zip文档
        FileInputStream inputStream = new FileInputStream(zipFilePath);
        // 读取时计算CRC32校验和
        CheckedInputStream csumi = new CheckedInputStream(inputStream, new CRC32());
        ZipInputStream zipInputStream = new ZipInputStream(csumi);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
        BufferedOutputStream outputStream = null;
        ZipEntry zipEntry = null;
        try {
            // 读取条目
            while((zipEntry = zipInputStream.getNextEntry()) != null){
                String entryName = zipEntry.getName();
                System.out.println("get entry name: " + zipEntry.getName());
                //判断该ZipEntry是否是一个目录
                if (zipEntry.isDirectory()) {
                    System.out.println("Creating decompress dir - " + entryName);
                    File f = resolveEntryFile(destPath, entryName);
                    if(!f.exists()){
                        f.mkdirs();
                    }
                }else{
                    //创建输出文件
                    System.out.println("Creating decompress file - " + entryName);
                    File f = resolveEntryFile(destPath, entryName);
                    // The parent folder is created only when a separator ('/' or '\') appears after index 0.
                    int cut = Math.max(entryName.lastIndexOf("/"), entryName.lastIndexOf("\\"));
                    if(cut > 0){
                    	// For entry a/b/c.txt, cut is 3 and the folder destPath/a/b is requested;
                    	// a separator is inserted only when destPath lacks a trailing one.
                    	FileUtils.ensureFolderExistence(destPath.endsWith(File.separator) ? destPath + entryName.substring(0, cut) : destPath + File.separator + entryName.substring(0, cut));
                    }
                    outputStream = new BufferedOutputStream(new FileOutputStream(f));
                    // 定义缓冲去，提高读取速度
                    byte[] buf = new byte[BUFF_SIZE];
                    int readLen = 0;
                    // 每次最多读取BUFF_SIZE长度的内容
                    readLen = bufferedInputStream.read(buf);
                    while (readLen != -1) {
                        outputStream.write(buf, 0, readLen);
                        readLen = bufferedInputStream.read(buf);
                    };
                    outputStream.close();
                }
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            bufferedInputStream.close();
        }
        System.out.println("Checksum: " + csumi.getChecksum().getValue());

    }

    /**
     * Joins destPath and entryName and compares canonical paths, so ../ segments or symbolic links
     * leading out of the destination are refused with IOException.
     */
    private static File resolveEntryFile(String destPath, String entryName) throws IOException {
        File f = new File(destPath + File.separator + entryName);
        String base = new File(destPath + File.separator).getCanonicalPath();
        String target = f.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/out2 from passing as inside
        // /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The destination itself is allowed; for example, an entry named ./ resolves to base.
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return f;
    }

}
