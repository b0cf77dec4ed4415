package com.telrovik.android.store;

/**
 * The data model of the signed-in client in production mode, shared by the proxy and the screens.
 * All behaviour comes from ClientDataModelBase.
 */
public class DataRepository extends ClientDataModelBase {

    private static final DataRepository instance = new DataRepository();

    private DataRepository() {
    }

    public static DataRepository getInstance() {
        return instance;
    }
}
