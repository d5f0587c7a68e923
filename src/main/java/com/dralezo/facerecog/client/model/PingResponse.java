/*
 * Declares no fields, so Gson maps nothing from the reply into it.
 */
package com.dralezo.facerecog.client.model;

public class PingResponse {
}
