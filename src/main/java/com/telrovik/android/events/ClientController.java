/*
 * Declares an empty public class with no fields or methods.
 */
package com.telrovik.android.events;

public class ClientController {
}
