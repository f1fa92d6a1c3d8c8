package com.valdador.pwfl.elastic.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The queue the Elasticsearch queue reader takes its work from (PostgreSQL on localhost, db pwfl):
 * which requests a page holds, in which order, and that a page locked by one reader is skipped by
 * another.
 */
class ElasticIndexingQueueDaoTest {

    private static AnnotationConfigApplicationContext context;
    private static ElasticIndexingQueueDao dao;
    private static TransactionTemplate tx;

    @Configuration
    @Import(ElasticIndexingQueueDaoImpl.class)
    static class Config {

        @Bean
        DataSource dataSource() {
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) {
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            builder.addAnnotatedClass(ElasticIndexingRequest.class);
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            properties.put("hibernate.hbm2ddl.auto", "update");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        dao = context.getBean(ElasticIndexingQueueDao.class);
        dao.setSelector(new ElasticIndexingRequestSelectorPostgres());
        tx = new TransactionTemplate(context.getBean(HibernateTransactionManager.class));
    }

    @AfterAll
    static void stop() {
        tx.executeWithoutResult(status -> dao.deleteAllIndexingRequests());
        context.close();
    }

    @BeforeEach
    void queue() {
        tx.executeWithoutResult(status -> {
            dao.deleteAllIndexingRequests();
            save("low", 0, true, null, false, new Date());
            save("high", 2, true, null, false, new Date());
            save("normal", 1, true, null, false, new Date());
            save("indexed", 2, true, new Date(), false, new Date());
            save("error", 2, true, null, true, new Date());
            save("abandoned", 1, false, null, false, new Date(System.currentTimeMillis() - 3_600_000));
            save("sync", 1, false, null, false, new Date());
        });
    }

    @Test
    void pagesHoldStandardRequestsByPriorityAndAbandonedOnesOlderThanTheDate() {
        tx.executeWithoutResult(status -> {
            assertEquals(List.of("high", "normal", "low"), ids(dao.getNextStandardIndexingRequestsPageWithLock(10)));
            assertEquals(List.of("high", "normal"), ids(dao.getNextVisibleIndexingRequestsPageWithLock(2)));
            assertEquals(3, dao.countRemainingStandardIndexingRequests());
            Date tenMinutesAgo = new Date(System.currentTimeMillis() - 600_000);
            assertEquals(List.of("abandoned"), ids(dao.getNextAbandonedIndexingRequestsPageWithLock(10, tenMinutesAgo)));
        });
        tx.executeWithoutResult(status -> dao.cleanUpErrorFlagOnAllElasticRequests());
        tx.executeWithoutResult(status -> assertEquals(4, dao.countRemainingStandardIndexingRequests()));
    }

    @Test
    void aReaderSkipsThePageAnotherReaderHoldsLocked() {
        tx.executeWithoutResult(status -> {
            assertEquals(List.of("high", "normal"), ids(dao.getNextStandardIndexingRequestsPageWithLock(2)));
            // A second reader, in its own transaction while this one still holds the lock.
            List<String> otherReader = CompletableFuture.supplyAsync(() -> tx.execute(other ->
                    ids(dao.getNextStandardIndexingRequestsPageWithLock(10)))).join();
            assertEquals(List.of("low"), otherReader);
        });
    }

    private static void save(String processId, int priority, boolean visible, Date indexedAt, boolean error, Date addedAt) {
        dao.save(ElasticIndexingRequest.builder().processId(processId).priority(priority).visibleToQueue(visible)
                .indexedAt(indexedAt).markedAsError(error).addedAt(addedAt).build());
    }

    private static List<String> ids(List<ElasticIndexingRequest> requests) {
        return requests.stream().map(ElasticIndexingRequest::getProcessId).collect(Collectors.toList());
    }
}
