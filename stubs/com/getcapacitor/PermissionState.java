// Stand-in for Capacitor's PermissionState: only the states that this project and its host use.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
