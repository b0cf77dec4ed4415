/*
 * Concrete subclass that adds nothing to the base data model.
 */
package com.telrovik.android.store;

public class ClientDataModelMock extends ClientDataModelBase {
}
