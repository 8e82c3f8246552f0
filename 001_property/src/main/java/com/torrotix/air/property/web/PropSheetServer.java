package com.torrotix.air.property.web;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;

/**
 * The start of the property service. The constructor joins the database, the versioned store
 * and the factories; start() serves PropSheetResource over HTTP on localhost, each request in one
 * transaction of the TxManager and the Repository.
 */
public class PropSheetServer {
    // settings (system properties)
    public static final String PORT = "property.port";
    public static final String JDBC_URL = "property.jdbcUrl";
    public static final String STORE_DIRECTORY = "property.store";

    private final TxManager txManager;
    private final Repository repository;

    /**
     * Builds the H2 database from the entity mappings, the TxManager over it as the
     * SessionLookup, the Repository over the store directory, and installs the standard
     * factories.
     */
    public PropSheetServer(String jdbcUrl, File storeDirectory) {
        Configuration hibernateConfig = new Configuration()
                .setProperty(AvailableSettings.DRIVER, "org.h2.Driver")
                .setProperty(AvailableSettings.URL, jdbcUrl)
                .setProperty(AvailableSettings.DIALECT, H2Dialect.class.getName())
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
        // Mappings must be added before buildSessionFactory(); classes added afterwards are not
        // mapped.
        PropertyConfiguration.configurePersistentClasses(hibernateConfig);
        txManager = new TxManager(hibernateConfig.buildSessionFactory());

        PropertyConfiguration config = PropertyConfiguration.getInstance();
        config.setSessionLookup(txManager);

        // Helpers are registered before the Repository is built over the registry.
        VCHelperRegistry registry = new VCHelperRegistry();
        PropertyConfiguration.configureVCHelperRegistry(registry);
        repository = new Repository(storeDirectory, registry);
        config.setRepository(repository);

        PropertyConfiguration.configureStandardFactories();
    }

    /**
     * @return a server joined from the settings, whose defaults keep the data under ./data.
     */
    public static PropSheetServer fromSettings() {
        return new PropSheetServer(
                System.getProperty(JDBC_URL, "jdbc:h2:file:./data/db/property;AUTO_SERVER=TRUE"),
                new File(System.getProperty(STORE_DIRECTORY, "data/store")));
    }

    /**
     * Begins a transaction. The outermost one also commits the Repository just before the
     * database, and forgets the Repository's uncommitted objects at its end.
     */
    public void begin() {
        // Only the outermost begin queues the Repository work, so nested transactions do not
        // commit or roll back the store again.
        if (txManager.begin()) {
            // Runs before the database commit, so the versioned store is written first.
            txManager.queuePreCommitWork(repository::commit);
            txManager.queueFinallyWork(repository::rollback);
        }
    }

    public void commit() {
        txManager.commit();
    }

    /**
     * Ends the transaction; one that was not committed is rolled back.
     */
    public void end() {
        txManager.end();
    }

    /**
     * Runs the work in one transaction: committed when it returns, rolled back when it throws.
     */
    public <T> T inTransaction(Callable<T> work) throws Exception {
        // begin() is outside the try, so a begin that fails is not followed by end().
        begin();
        try {
            T result = work.call();
            // Reached only when the work returns; when it throws, end() rolls back.
            commit();
            return result;
        }
        finally {
            end();
        }
    }

    /**
     * Serves PropSheetResource on localhost. Each request runs in one transaction, committed
     * before a successful response is written and rolled back otherwise.
     */
    public HttpServer start(int port) throws IOException {
        ResourceConfig resourceConfig = new DefaultResourceConfig(PropSheetResource.class);
        // No WADL description of the resources is served.
        resourceConfig.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        resourceConfig.getSingletons().add(new TranslatableExceptionMapper());
        resourceConfig.getContainerResponseFilters().add(new ContainerResponseFilter() {
            public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
                // Commits inside the response filter, before the response is sent. Status 400 and
                // above is left uncommitted for end() to roll back.
                if (response.getStatus() < 400) {
                    commit();
                }
                return response;
            }
        });
        final HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, resourceConfig);

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // No executor is set, so exchanges run one at a time on the server's own thread, each
            // in its own transaction.
            begin();
            try {
                jersey.handle(exchange);
            }
            finally {
                // Always runs and rolls back whatever the response filter did not commit.
                end();
            }
        });
        server.start();

        return server;
    }

    public static void main(String[] args) throws IOException {
        // Falls back to 8080 when the property is missing or not a number.
        int port = Integer.getInteger(PORT, 8080);
        fromSettings().start(port);
        System.out.println("Serving http://localhost:" + port + "/propSheet");
    }

    /**
     * A caller's mistake reaches the client as 400 with the message as the body.
     */
    @Provider
    public static class TranslatableExceptionMapper implements ExceptionMapper<TranslatableException> {
        public Response toResponse(TranslatableException e) {
            // Every TranslatableException becomes 400. The ones PropSheetParam wraps in a
            // WebApplicationException keep its 403 instead.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }
}
