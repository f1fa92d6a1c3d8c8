/*
 * Chooses and builds the renderer for workflow favourites and tiles, and gathers the workflow
 * favourite definitions. A type string is matched to a WorkflowFavouriteType by its lower-case
 * name; the constant then selects a renderer class, which is created as a new bean through the
 * application context so its autowired fields are filled, and is then given the favourite or tile
 * it should render. supports uses the same lookup, and every constant has a case in both switches,
 * so it is true exactly for types the two renderer methods can map. getDefinitions asks the
 * definition provider for each kind in turn and keeps only non-null results, in that order.
 */
package com.valdador.pwfl.favourites.workflow;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.FavouritesDefinitionCache;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.support.FavouritesRendererSupport;
import com.valdador.pwfl.favourites.view.support.TileDto;
import com.valdador.pwfl.favourites.workflow.archive.ArchiveFavouriteRenderer;
import com.valdador.pwfl.favourites.workflow.archive.DocumentClassFavouritesRenderer;
import com.valdador.pwfl.favourites.workflow.archive.DocumentClassesFavouriteRenderer;
import com.valdador.pwfl.favourites.workflow.archive.DocumentSetFavouriteRenderer;
import com.valdador.pwfl.favourites.workflow.archive.LinksFavouriteRenderer;
import com.valdador.pwfl.favourites.workflow.data.DynamicViewFavouritesRenderer;
import com.valdador.pwfl.favourites.workflow.data.SearchViewFavouritesRenderer;
import com.valdador.pwfl.favourites.workflow.data.UserViewsFavouritesRenderer;
import com.valdador.pwfl.favourites.workflow.support.WorkflowFavouritesDefinitionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class WorkflowFavouritesHandler implements FavouriteHandler {

	/**
	 * Source of the bean factory that creates each renderer instance.
	 */
	private final ApplicationContext context;
	
	/**
	 * Supplies every definition group read by getDefinitions.
	 */
	private final WorkflowFavouritesDefinitionProvider definitionProvider;
	
	private final FavouritesDefinitionCache definitionCache;

	/**
	 * Builds a new renderer on each call, e.g. type task or tasks both yield a
	 * TaskFavouriteRenderer bound to this favourite; the type must be a lower-case constant name,
	 * which callers can check first with supports.
	 */
	@Override
	public FavouritesRenderer getRenderer(FavouriteElement favourite) {
		FavouritesRenderer renderer;
		WorkflowFavouriteType type = WorkflowFavouriteType.forType(favourite.getType());
		switch (type) {
		case PROCESS:
			renderer = createRenderer(ProcessFavouriteRenderer.class, favourite);
			break;
		case PROCESSES:
			renderer = createRenderer(ProcessesFavouriteRenderer.class, favourite);
			break;
		// TASK and TASKS share one renderer; that renderer reads only the favourite's parameter,
		// never its type.
		case TASK:
		case TASKS:
			renderer = createRenderer(TaskFavouriteRenderer.class, favourite);
			break;
		case ARCHIVE:
			renderer = createRenderer(ArchiveFavouriteRenderer.class, favourite);
			break;
		case DOCUMENT_SET:
			renderer = createRenderer(DocumentSetFavouriteRenderer.class, favourite);
			break;
		case LINKS:
			renderer = createRenderer(LinksFavouriteRenderer.class, favourite);
			break;
		case DOCCLASS:
			renderer = createRenderer(DocumentClassFavouritesRenderer.class, favourite);
			break;
		case DOCCLASSES:
			renderer = createRenderer(DocumentClassesFavouriteRenderer.class, favourite);
			break;
		case MYVIEW:
			renderer = createRenderer(SearchViewFavouritesRenderer.class, favourite);
			break;
		case MYVIEWS:
			renderer = createRenderer(UserViewsFavouritesRenderer.class, favourite);
			break;
		case REPORT:
			renderer = createRenderer(ReportFavouritesRenderer.class, favourite);
			break;
		case REPORTS:
			renderer = createRenderer(ReportsFavouritesRenderer.class, favourite);
			break;
		case DYNAMIC_VIEW:
			renderer = createRenderer(DynamicViewFavouritesRenderer.class, favourite);
			break;
		case DASHBOARD:
			renderer = createRenderer(DashboardFavouritesRenderer.class, favourite);
			break;
		// Both calendar types likewise share one renderer class.
		case CALENDAR_TAB:
		case CALENDAR:
			renderer = createRenderer(CalendarFavouritesRenderer.class, favourite);
			break;
		default:
			throw new IncompatibleClassChangeError();
		}

		return renderer;
	}

	/**
	 * True when the string equals the lower-case name of some constant, e.g. dynamic_view matches
	 * but DYNAMIC_VIEW or Dynamic_View does not.
	 */
	@Override
	public boolean supports(String type) {
		return WorkflowFavouriteType.forType(type) != null;
	}

	/**
	 * The order of these calls fixes the order of the returned list; a null single definition, a
	 * null list and null entries inside a list are all skipped.
	 */
	@Override
	public Collection<Definition> getDefinitions() {
		List<Definition> definitions = new ArrayList<>();
		addDefinition(this.definitionProvider.getTasksDefinition(), definitions);
		addDefinition(this.definitionProvider.getTaskDefinition(), definitions);
		addDefinition(this.definitionProvider.getProcessesDefinition(), definitions);
		addDefinition(this.definitionProvider.getProcessDefinitions(), definitions);
		addDefinition(this.definitionProvider.getArchiveDefinition(), definitions);
		addDefinition(this.definitionProvider.getDocClassesDefinition(), definitions);
		addDefinition(this.definitionProvider.getDocClassDefinitions(), definitions);
		addDefinition(this.definitionProvider.getLinksDefinition(), definitions);
		addDefinition(this.definitionProvider.getLinkDefinitions(), definitions);
		addDefinition(this.definitionProvider.getMyViewsDefinition(), definitions);
		addDefinition(this.definitionProvider.getReportsDefinition(), definitions);
		addDefinition(this.definitionProvider.getReportDefinitions(), definitions);
		addDefinition(this.definitionProvider.getDashboardDefinitions(), definitions);
		addDefinition(this.definitionProvider.getDynamicViewsProcessDefinitions(), definitions);
		addDefinition(this.definitionProvider.getDynamicViewsDefinition(), definitions);
		addDefinition(this.definitionProvider.getCalendarDefinitions(), definitions);
		
		return definitions;
	}
	
	/**
	 * Tile counterpart of getRenderer: same type mapping and renderer classes, but the created
	 * renderer is given the TileDto instead of a favourite.
	 */
	@Override
	public FavouritesRenderer getTileRenderer(TileDto tileDto) {
		FavouritesRenderer renderer;
		WorkflowFavouriteType type = WorkflowFavouriteType.forType(tileDto.getType());
		switch (type) {
		case PROCESS:
			renderer = createTileRenderer(ProcessFavouriteRenderer.class, tileDto);
			break;
		case PROCESSES:
			renderer = createTileRenderer(ProcessesFavouriteRenderer.class, tileDto);
			break;
		case TASK:
		case TASKS:
			renderer = createTileRenderer(TaskFavouriteRenderer.class, tileDto);
			break;
		case ARCHIVE:
			renderer = createTileRenderer(ArchiveFavouriteRenderer.class, tileDto);
			break;
		case DOCUMENT_SET:
			renderer = createTileRenderer(DocumentSetFavouriteRenderer.class, tileDto);
			break;
		case LINKS:
			renderer = createTileRenderer(LinksFavouriteRenderer.class, tileDto);
			break;
		case DOCCLASS:
			renderer = createTileRenderer(DocumentClassFavouritesRenderer.class, tileDto);
			break;
		case DOCCLASSES:
			renderer = createTileRenderer(DocumentClassesFavouriteRenderer.class, tileDto);
			break;
		case MYVIEW:
			renderer = createTileRenderer(SearchViewFavouritesRenderer.class, tileDto);
			break;
		case MYVIEWS:
			renderer = createTileRenderer(UserViewsFavouritesRenderer.class, tileDto);
			break;
		case REPORT:
			renderer = createTileRenderer(ReportFavouritesRenderer.class, tileDto);
			break;
		case REPORTS:
			renderer = createTileRenderer(ReportsFavouritesRenderer.class, tileDto);
			break;
		case DYNAMIC_VIEW:
			renderer = createTileRenderer(DynamicViewFavouritesRenderer.class, tileDto);
			break;
		case DASHBOARD:
			renderer = createTileRenderer(DashboardFavouritesRenderer.class, tileDto);
			break;
		case CALENDAR_TAB:
		case CALENDAR:
			renderer = createTileRenderer(CalendarFavouritesRenderer.class, tileDto);
			break;
		default:
			throw new IncompatibleClassChangeError();
		}

		return renderer;
	}

	/**
	 * Adds a single definition only when the provider returned one.
	 */
	private void addDefinition(Definition definition, List<Definition> definitions) {
		if (definition != null) {
			definitions.add(definition);
		}
	}
	
	/**
	 * Copies the non-null entries of a provider list in their order; a null list adds nothing.
	 */
	private void addDefinition(List<Definition> definition, List<Definition> definitions) {
		if (definition != null) {
			for (Definition def : definition) {
				if (def != null) {
					definitions.add(def);
				}
			}
		}
	}

	/**
	 * createBean makes a new, fully autowired instance of the class rather than returning a shared
	 * singleton, so setting the favourite on it affects no other caller.
	 */
	private FavouritesRenderer createRenderer(Class<? extends FavouritesRendererSupport> clazz, FavouriteElement favourite) {
		FavouritesRendererSupport renderer = context.getAutowireCapableBeanFactory().createBean(clazz);
		renderer.setFavourite(favourite);
		return renderer;
	}
	
	/**
	 * Same creation as createRenderer, but the new renderer receives the tile DTO.
	 */
	private FavouritesRenderer createTileRenderer(Class<? extends FavouritesRendererSupport> clazz, TileDto tileDto) {
		FavouritesRendererSupport renderer = context.getAutowireCapableBeanFactory().createBean(clazz);
		renderer.setTileDto(tileDto);
		return renderer;
	}

	/**
	 * Each constant's type string is its lower-case name, e.g. DOCUMENT_SET is document_set and
	 * CALENDAR_TAB is calendar_tab.
	 */
	public enum WorkflowFavouriteType {
		TASKS, TASK, PROCESS, PROCESSES, ARCHIVE, DOCUMENT_SET, LINKS, DOCCLASS, DOCCLASSES, MYVIEW, MYVIEWS, REPORT, REPORTS,
		DYNAMIC_VIEW, DASHBOARD, CALENDAR, CALENDAR_TAB;

		public String getType() {
			return name().toLowerCase();
		}

		/**
		 * Linear search over all constants with an exact equals; an unknown or null type returns
		 * null instead of throwing, which supports relies on.
		 */
		public static WorkflowFavouriteType forType(String type) {
			for (WorkflowFavouriteType favouriteType : values()) {
				if (favouriteType.getType().equals(type)) {
					return favouriteType;
				}
			}
			return null;
		}
	}
}
