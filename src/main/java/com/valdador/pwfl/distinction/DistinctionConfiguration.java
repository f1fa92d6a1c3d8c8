/*
 * Wires the distinction module in Spring. The Hibernate-backed repository feeds the transactional
 * repository wrapper. That wrapper, the mapper and AdvanceSearchVariableService are then passed
 * into the service implementation.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DistinctionConfiguration {

    @Bean
    public DistinctionMapper distinctionMapper() {
        return new DistinctionMapper();
    }

    /**
     * The bean is typed by its interface, so the method below receives it by type.
     */
    @Bean
    public JpaDistinctionEntityRepository hibernateDistinctionEntityRepository() {
        return new HibernateDistinctionEntityRepositoryImpl();
    }

    /**
     * Wraps the Hibernate repository so the service sees only DistinctionEntityRepository.
     */
    @Bean
    public DistinctionEntityRepository distinctionEntityRepository(JpaDistinctionEntityRepository jpaDistinctionEntityRepositoryImpl) {
        return new DistinctionEntityRepositoryImpl(jpaDistinctionEntityRepositoryImpl);
    }

    @Bean
    public VariableDistinguishService variableDistinguishService(
            DistinctionEntityRepository distinctionEntityRepository,
            DistinctionMapper distinctionMapper,
            AdvanceSearchVariableService advanceSearchVariableService) {
        return new VariableDistinguishServiceImpl(distinctionEntityRepository, distinctionMapper, advanceSearchVariableService);
    }

}
