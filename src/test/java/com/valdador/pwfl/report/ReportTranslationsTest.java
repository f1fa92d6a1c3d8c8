/*
 * Exercises ReportService's translations of report names on PostgreSQL, through a small Spring
 * context whose session factory first runs two upgrade scripts. Before each test, plain JDBC
 * inserts a fresh report under a test user name. The test adds translations through the service
 * and reads them back, either as a list for one language or as the name for the locale in
 * LocaleContextHolder. That locale is thread-bound shared state: tests set it before each lookup,
 * and it is reset, with the test rows removed, after all tests.
 */
package com.valdador.pwfl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapperHelperImpl;
import com.valdador.pwfl.translation.configElements.ReportTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * Translations of report names kept as config element translations (PostgreSQL on localhost, db
 * pwfl, upgrade scripts 0005 and 0213): one translation of a field per language, listed per
 * language and shown as the report's name in that language; other languages keep the report's own
 * name.
 */
class ReportTranslationsTest {

    private static AnnotationConfigApplicationContext context;
    private static ReportService reports;
    /**
     * Plain JDBC used beside the service to insert and remove the test's rows.
     */
    private static JdbcTemplate jdbc;

    @Configuration
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class, MessageHelperBean.class,
            ReportService.class})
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
        SessionFactory sessionFactory(DataSource dataSource) throws Exception {
            // Runs both scripts on every start, before the factory is built. No schema generation
            // is configured, so the mapped tables must already exist.
            try (java.sql.Connection connection = dataSource.getConnection()) {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("upgrade/postgres/0005_reports.sql"));
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("upgrade/postgres/0213_report_translations.sql"));
            }
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            builder.addAnnotatedClasses(ReportsTable.class, ReportsProtectionTable.class, ReportTranslation.class);
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        // Registered under the TransactionManagerFactory constant instead of the method name, so
        // lookups by that name find it.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }

        @Bean
        MessageSource messageSource() {
            StaticMessageSource messageSource = new StaticMessageSource();
            // A code with no message comes back as the code itself, which is why a service error's
            // message is compared to a bare code below.
            messageSource.setUseCodeAsDefaultMessage(true);
            return messageSource;
        }
    }

    /**
     * Id of the report inserted before each test. It is an instance field, since JUnit makes a new
     * instance per test.
     */
    private Long reportId;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        reports = context.getBean(ReportService.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    /** The test's report is not left in the database the program runs on. */
    @AfterAll
    static void stop() {
        // Resets the thread's locale, which the tests changed, before the rows are removed.
        LocaleContextHolder.resetLocaleContext();
        clear();
        context.close();
    }

    private static void clear() {
        // Translations go first, because they are selected through the ids of the test's reports,
        // which the next statement deletes.
        jdbc.update("delete from pm_reports_tr where translated_entity_id in (select id from pm_reports where username = 'report-tr-test')");
        jdbc.update("delete from pm_reports where username = 'report-tr-test'");
    }

    @BeforeEach
    void report() {
        // Removes rows left by any earlier test or run, so each test starts with one report and no
        // translations.
        clear();
        // 'returning id' hands back the generated id in the same statement.
        reportId = jdbc.queryForObject("insert into pm_reports (reportname, username, reporttype) values ('Sales', 'report-tr-test', 'private') returning id", Long.class);
    }

    @Test
    void storedTranslationNamesTheReportInItsLanguage() {
        reports.addReportTranslation(reportId, ReportTranslationWrapper.builder()
                .locale("pl").value("Sprzedaz").translatedFieldType(TranslatedFieldType.NAME).build());
        reports.addReportTranslation(reportId, ReportTranslationWrapper.builder()
                .locale("de").value("Verkauf").translatedFieldType(TranslatedFieldType.NAME).build());

        // The pl listing holds entries for all reports, so this test's entry is picked by report
        // id. It carries both the translated value and the report's own name.
        List<ReportTranslationWrapper> polish = reports.getReportTranslationsForLocale(new Locale("pl"));
        ReportTranslationWrapper translation = polish.stream()
                .filter(t -> reportId.equals(t.getTranslatedReportId())).findFirst().orElseThrow();
        assertEquals("Sprzedaz", translation.getValue());
        assertEquals("Sales", translation.getTranslatedReportName());

        // Lookups follow the locale in LocaleContextHolder. pl finds the translation, while
        // English has none and falls back to the report's name, Sales.
        LocaleContextHolder.setLocale(new Locale("pl"));
        assertEquals("Sprzedaz", reports.getReportTranslation(reportId, TranslatedFieldType.NAME));
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        assertEquals("Sales", reports.getReportTranslation(reportId, TranslatedFieldType.NAME));

        // Updating by translation id replaces the value that pl sees afterwards.
        reports.updateReportTranslation(translation.getId(), "Sprzedaz roczna");
        LocaleContextHolder.setLocale(new Locale("pl"));
        assertEquals("Sprzedaz roczna", reports.getReportTranslation(reportId, TranslatedFieldType.NAME));
    }

    @Test
    void translationOfTheFullLanguageTagWinsOverTheLanguageOnly() {
        reports.addReportTranslation(reportId, ReportTranslationWrapper.builder()
                .locale("pl").value("Sprzedaz").translatedFieldType(TranslatedFieldType.NAME).build());
        reports.addReportTranslation(reportId, ReportTranslationWrapper.builder()
                .locale("pl-PL").value("Sprzedaz PL").translatedFieldType(TranslatedFieldType.NAME).build());

        // With both pl and pl-PL stored, the pl-PL locale gets its exact match and a plain pl
        // locale gets pl.
        LocaleContextHolder.setLocale(Locale.forLanguageTag("pl-PL"));
        assertEquals("Sprzedaz PL", reports.getReportTranslation(reportId, TranslatedFieldType.NAME));
        LocaleContextHolder.setLocale(new Locale("pl"));
        assertEquals("Sprzedaz", reports.getReportTranslation(reportId, TranslatedFieldType.NAME));
    }

    @Test
    void secondTranslationOfAFieldAndUnknownReportAreRejected() {
        reports.addReportTranslation(reportId, ReportTranslationWrapper.builder()
                .locale("pl").value("Sprzedaz").translatedFieldType(TranslatedFieldType.NAME).build());

        // A second pl NAME translation for the same report is refused. The message is the bare
        // code because of the message source above.
        ServiceException duplicate = assertThrows(ServiceException.class, () -> reports.addReportTranslation(reportId,
                ReportTranslationWrapper.builder().locale("pl").value("Inna").translatedFieldType(TranslatedFieldType.NAME).build()));
        assertEquals("Tlumaczenie_dla_raportu_juz_istnieje", duplicate.getMessage());
        // -1 names no report and no translation, so both adding to it and deleting it fail with
        // ServiceException.
        assertThrows(ServiceException.class, () -> reports.addReportTranslation(-1L,
                ReportTranslationWrapper.builder().locale("pl").value("X").translatedFieldType(TranslatedFieldType.NAME).build()));
        assertThrows(ServiceException.class, () -> reports.deleteReportTranslation(-1L));
    }
}
