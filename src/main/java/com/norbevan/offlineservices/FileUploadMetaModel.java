/*
 * Plain holder whose fields mirror the columns of one upload metadata row.
 */
package com.norbevan.offlineservices;

public class FileUploadMetaModel {
  String userId;
  String uploadId;
  String fileName;
  String fileType;
  int uploadAttempts;
  int uploadSequence;
}
