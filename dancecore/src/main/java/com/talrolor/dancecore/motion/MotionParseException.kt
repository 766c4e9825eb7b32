/*
 * Exception with a message, raised when motion text cannot be parsed.
 */
package com.talrolor.dancecore.motion

class MotionParseException(message: String) : Exception(message)
