/*
 * Carries one response string in a public field set at construction.
 */
package com.bravotix.benben.socket.event;

public class CommonResponse {
    public String response;

    public CommonResponse(String response) {
        this.response = response;
    }
}
