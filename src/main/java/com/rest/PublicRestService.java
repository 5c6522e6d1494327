package com.rest;

/**
 * The REST service for requests that carry no user credentials, such as pictures from other hosts
 * and the version check.
 */
public class PublicRestService extends BaseRestService {

    public PublicRestService() {
        // The system creates services through this public no-argument constructor.
        super("PublicRestService");
    }
}
