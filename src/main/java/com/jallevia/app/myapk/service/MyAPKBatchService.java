/*
 * Names ArchiveService in this app package; AppScreenRegistry returns it as the batch service
 * class.
 */
package com.jallevia.app.myapk.service;

import com.jallevia.myapk.service.ArchiveService;

public class MyAPKBatchService extends ArchiveService {
}
