/*
 * Hibernate post-load listener that attaches gadget definitions to DashboardGadget entities as
 * they are loaded. After Spring builds the bean, it appends itself to the session factory's
 * POST_LOAD listener group. Each load then looks up the definition by the gadget's key and, if one
 * is found, initializes the gadget. Gadgets whose key has no registered definition stay
 * unavailable.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;

import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DashboardGadgetEntityProcessor implements PostLoadEventListener {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private GadgetDefinitionRegistry gadgetDefinitionRegistry;

    @PostConstruct
    public void register() {
        // The cast is needed because the event listener registry is reached through the
        // implementor's service registry.
        EventListenerRegistry registry = ((SessionFactoryImplementor) sessionFactory).getServiceRegistry()
                .getService(EventListenerRegistry.class);

        registry.getEventListenerGroup(EventType.POST_LOAD).appendListener(this);
    }

    @Override
    public void onPostLoad(PostLoadEvent event) {
        // Every loaded entity passes through this listener; only gadgets are handled.
        if (event.getEntity() instanceof DashboardGadget) {
            DashboardGadget gadget = (DashboardGadget) event.getEntity();
            Optional<GadgetDefinition> definition = gadgetDefinitionRegistry
                    .getByGadgetKey(gadget.getKey());
            if (definition.isPresent()) {
                gadget.initialize(definition.get());
            } else {
                log.debug("Gadget module with key [{}] not found - gadget will not be available", gadget.getKey());
            }
        }
    }
}
