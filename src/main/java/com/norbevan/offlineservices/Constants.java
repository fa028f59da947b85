/*
 * Shared numeric limits and the error text that startFileUpload returns when the local metadata
 * insert fails.
 */
package com.norbevan.offlineservices;

public class Constants {
  private Constants() {}
  public static final int CHUNK_SIZE = 50000;
  public static final int MAXIMUM_UPLOAD_ATTEMPTS = 10;
  public static final String ERROR_INSERTING_TO_DB="Error Inserting to local db";
}
