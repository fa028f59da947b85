/*
 * One queued submission: its payload text and its local row id.
 */
package com.norbevan.offlineservices;

public class SubmissionModel {
    String payload;
    int _id; // local_id
}
