/*
 * Declares the reads and writes on stored apk records that ApkDaoImpl carries out.
 */
package com.jallevia.myapk.fwa.db;

import java.util.List;

public interface ApkDao {
    List<ApkEntity> getAll();

    ApkEntity findByFilePath(String filePath);

    long insert(ApkEntity entity);

    long save(ApkEntity entity);

    void delete(ApkEntity entity);
}
