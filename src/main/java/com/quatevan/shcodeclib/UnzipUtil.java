package com.quatevan.shcodeclib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

    /**
     * 버퍼 사이즈
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * zip 파일의 압축을 해제
     *
     * @param zipFilePath      압축을 풀 zip 파일 경로
     * @param destDirectory 압축 해제할 파일을 둘 폴더 경로
     * @throws IOException 입출력 처리 예외
     */
    public static void unzip(String zipFilePath, String destDirectory)
            throws IOException {
        // 대상 폴더가 없으면 생성
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Zip 입력 스트림 생성
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = zipIn.getNextEntry();
        // 다음 엔트리가 없을 때까지 반복
        while (entry != null) {
            // Paths are compared canonically with a trailing separator. An entry like ../x, or one
            // resolving to a sibling folder such as dest2, is skipped.
            String filePath = destDirectory + File.separator + entry.getName();
            // 대상 폴더 밖을 가리키는 엔트리는 건너뜀
            if (!new File(filePath).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
                continue;
            }
            if (!entry.isDirectory()) {
                // 파일인 경우 압축을 푼다. An archive need not list the file's folders.
                new File(filePath).getParentFile().mkdirs();
                extractFile(zipIn, filePath);
            } else {
                // 폴더인 경우 폴더를 생성함
                File dir = new File(filePath);
                dir.mkdirs();
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        zipIn.close();
    }

    public static void extractFile(String zipFilePath, String innerFilePath, String destDirectoryPath)
            throws IOException {
        // Zip 입력 스트림 생성
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = zipIn.getNextEntry();
        // 다음 엔트리가 없을 때까지 반복
        while (entry != null) {
            // Entry가 파일이고 찾고자 하는 경로와 같은 경우
            if (!entry.isDirectory() && innerFilePath.equals(entry.getName())) {
                String fileName = entry.getName();
                // Drops the folder part so the file lands directly in destDirectoryPath; for
                // example, a/b/c.txt becomes c.txt.
                // Entry names always separate folders with '/'.
                int idx = fileName.lastIndexOf('/');
                if (idx > -1)
                    fileName = fileName.substring(idx + 1, fileName.length());
                // 압축을 푼다
                extractFile(zipIn, destDirectoryPath + File.separator + fileName);
                // Only the first matching entry is extracted. If no entry matches, nothing is
                // written and no error is raised.
                break;
            }
            // 다음 엔트리 찾기
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        zipIn.close();
    }

    /**
     * ZIP 스트림 파일의 압축을 해제
     *
     * @param zipIn      Zip 스트림
     * @param filePath Entry 파일
     * @throws IOException
     */
    private static void extractFile(ZipInputStream zipIn, String filePath)
            throws IOException {
        // An existing file at this path is overwritten.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        while ((read = zipIn.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }

}
