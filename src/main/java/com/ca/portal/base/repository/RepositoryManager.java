package com.ca.portal.base.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the repository services by name. Portal.initPortal registers the class named by
 * local.properties "repository.service.impl" as "DEFAULT_REPOSITORY".
 */
public class RepositoryManager {

    /**
     * The map is a HashMap with no locking of its own, so every access goes through synchronized
     * (services).
     */
    private final static Map services = new HashMap();

    // prevent instantiation
    private RepositoryManager() {
    }

    /**
     * Registers a repository service under the given name, replacing any earlier one.
     */
    public static void addRepositoryService(String repositoryID, RepositoryService service) {
        synchronized (services) {
            // A name that is already registered is silently overwritten.
            services.put(repositoryID, service);
        }
    }

    /**
     * Returns the repository service registered under the given name, or null.
     */
    public static RepositoryService getRepositoryService(String repositoryID) {
        synchronized (services) {
            // An unknown name gives null, and the caller must check for it.
            return (RepositoryService) services.get(repositoryID);
        }
    }
}
