/*
 * Registers the built-in gadgets at startup. Once Spring has injected the registry and the eight
 * generators, generate() asks each generator for its definition in a fixed order and hands the
 * result to GadgetDefinitionRegistry. Spring runs each generator's own init hooks before injecting
 * it here, so the favourites and tile mapping providers are already registered by then.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.pwfl.dashboard.internal.gadget.dashboardList.DashboardListGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.favourites.FavouritesGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.favourites.TileGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.introduction.IntroductionGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.lastActivity.LastActivityGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.MostUsedGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.userActivity.UserActivityGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.views.ViewGadgetGenerator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemGadgetsGenerator {
	
	@Autowired
	private GadgetDefinitionRegistry gadgetDefinitionRegistry;
	@Autowired
	private IntroductionGadgetGenerator introductionGadgetGenerator;
	@Autowired
	private UserActivityGadgetGenerator userActivityGadgetGenerator;
	@Autowired
	private ViewGadgetGenerator viewGadgetGenerator;
	@Autowired
	private LastActivityGadgetGenerator lastActivityGadgetGenerator; 
	@Autowired
	private MostUsedGadgetGenerator mostUsedGadgetGenerator; 
	@Autowired
	private DashboardListGadgetGenerator dashboardListGadgetGenerator; 
	@Autowired
	private TileGadgetGenerator tileGadgetGenerator; 
	@Autowired
	private FavouritesGadgetGenerator favouritesGadgetGenerator; 
	
	/**
	 * Registers all built-in gadgets. Any generator that cannot parse its XML throws, which stops
	 * the remaining registrations. Run once the generators are injected, so the dashboards find the
	 * system gadgets.
	 */
	@PostConstruct
	public void generate() {
		// Definitions are registered in the order of these calls. Moving a call changes which
		// gadgets are already registered if a later generator throws.
		gadgetDefinitionRegistry.register(introductionGadgetGenerator.generate());
		gadgetDefinitionRegistry.register(userActivityGadgetGenerator.generate());
		gadgetDefinitionRegistry.register(lastActivityGadgetGenerator.generate());
		gadgetDefinitionRegistry.register(mostUsedGadgetGenerator.generate());
		gadgetDefinitionRegistry.register(dashboardListGadgetGenerator.generate());
		// The view gadget is the only one passed to registerSystemGadget instead of register; keep
		// that call as it is when editing this list.
		gadgetDefinitionRegistry.registerSystemGadget(viewGadgetGenerator.generate());
		gadgetDefinitionRegistry.register(tileGadgetGenerator.generate());
		gadgetDefinitionRegistry.register(favouritesGadgetGenerator.generate());
	}
}
