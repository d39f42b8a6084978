/*
 * Runs point discovery for one Trend device as a Niagara job and exposes the results for on-demand
 * expansion. doRun resolves the device from deviceOrd, builds a parameter resolver and a full
 * discovery task, and starts the task. The task reports back through the host callbacks, which
 * store each discovered point under the results component and map progress, success and failure
 * onto job state. Later, the discoverChildren action expands a stored point: composite items load
 * their parameters through the resolver made in doRun, and array parameters get one synthesised
 * child per item. doRun must therefore have run before composite children can be loaded.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTask;
import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.ParameterArraySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.TsomDataType;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job that discovers the points of a Trend device.
 */
@NiagaraType
@NiagaraAction(
		name = "discoverChildren",
		parameterType = "BOrd",
		defaultValue = "BOrd.NULL",
		returnType = "BVector"
)
@NiagaraProperties({
		@NiagaraProperty(
				name = "deviceOrd", type = "BOrd", defaultValue = "BOrd.NULL",
				flags = 264
		),
		@NiagaraProperty(
				name = "results", type = "BComponent",
				defaultValue = "new BComponent()"
		)
})
public class BDiscoverPointsJob
		extends BJob
		implements PointDiscoveryTaskHost
{

	// Assigned in doRun and null until then, which is why doCancel checks it before cancelling.
	private FullPointDiscoveryTask task;
	// Assigned only in doRun and used by doDiscoverChildren to load the parameters of composite
	// items.
	private SpecParameterResolver parameterResolver;

	/* ------------------------------------------------------------------------
	 * Component Class Implementation
	 * ------------------------------------------------------------------------ */

	/*
	 * Property "deviceOrd"
	 */

	/**
	 * Slot for the {@code deviceOrd} property.
	 * @see #getDeviceOrd()
	 * @see #setDeviceOrd(BOrd v)
	 */
	public static final Property deviceOrd = newProperty(264, BOrd.NULL, null);

	/**
	 * Get the {@code deviceOrd} property.
	 * @see #deviceOrd
	 */
	public BOrd getDeviceOrd() {
		return (BOrd) get(deviceOrd);
	}

	/**
	 * Set the {@code deviceOrd} property.
	 * @see #deviceOrd
	 */
	public void setDeviceOrd(BOrd v) {
		set(deviceOrd, v, null);
	}

	/*
	 * Property "results"
	 */

	/**
	 * Slot for the {@code results} property.
	 * Topmost slots for results
	 * @see #getResults
	 * @see #setResults
	 */
	public static final Property results = newProperty(0, new BComponent(), null);

	/**
	 * Get the {@code results} property.
	 * Topmost slots for results
	 * @see #results
	 */
	public BComponent getResults() {
		return (BComponent) get(results);
	}

	/**
	 * Set the {@code results} property.
	 * Topmost slots for results
	 * @see #results
	 */
	public void setResults(BComponent v) {
		set(results, v, null);
	}

	/**
	 * Slot for the {@code discoverChildren} action.
	 * @see #discoverChildren(BOrd parameter)
	 */
	public static final Action discoverChildren = newAction(0, BOrd.NULL, null);

	/**
	 * Invoke the {@code discoverChildren} action.
	 * @see #discoverChildren
	 */
	public BVector discoverChildren(BOrd parameter) {
		return (BVector) invoke(discoverChildren, parameter, null);
	}

	@Override
	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BDiscoverPointsJob.class);

	@Override
	public final void doRun(Context context) throws Exception {
		// Without a running station, doRun returns without resolving the device or starting any
		// task.
		if (Sys.getStation() == null) {
			return;
		}

		// The ORD is resolved relative to this job, and TrendUtil then finds the Trend device from
		// the resolved component.
		BTrendDevice device = TrendUtil.getTrendDevice((BComplex) getDeviceOrd().resolve(this).get());

		TrendContextualisedLogger logger = TrendLogUtil.getLogger(
				TrendLogUtil.LOGGER_NAMES.TREND_POINT_DISCOVERY,
				device.getLoggerPrefix());
		this.parameterResolver = new SpecParameterResolver(
				device,
				TrendUtil.getTrendDbConstraintsService(device).getTsomSpecs(),
				logger);

		// Directory creation is off, which matches the no-op folder callbacks below. The task
		// reports through this job as its host.
		this.task = makeFullPointDiscoveryTask(device, false, false /* allow duplicates */, this);
		task.discover();
	}

	@Override
	public final void doCancel(Context context) throws Exception {
		// Only a running job is cancelled. Its state goes to canceling first, then the task is
		// stopped if doRun has created it. Results are cleared before the job ends as canceled.
		if (getJobState().isRunning()) {
			setJobState(BJobState.canceling);
			if (task != null) {
				task.cancel();
			}
			getResults().removeAll(); // reset the results
			complete(BJobState.canceled);
		}
	}

	@Override
	public void logmsg(String msg) {
		log().message(msg);
	}

	@Override
	public void addResult(BTrendDevice device, BDiscoveredPoint item) {
		// Each point is stored under its escaped module name. The trailing '?' asks Niagara to
		// generate a unique slot name, so points that share a module name do not collide.
		getResults().add(SlotPath.escape(item.getModuleName()) + '?', item);
	}

	/**
	 * Dummy implementation of directory-creation callback for updating a Niagara database.
	 */
	@Override
	public void startPointFolder(BTrendDevice dev, String parentPath, int type) {
		// Dummy implementation -- when using this job, no directory structure is created
	}

	/**
	 * Dummy implementation of directory-end callback for updating a Niagara database.
	 */
	@Override
	public void endPointFolder(BTrendDevice dev) {
		// Dummy implementation -- when using this job, no directory structure is created
	}

	@Override
	public void updateProgress(ModuleDiscoveryTask task, int percent) {
		setProgress(percent);
	}

	@Override
	public void taskSucceeded(ModuleDiscoveryTask task) {
		success();
	}

	// Failure with an exception goes through failed(e). The overload below has no cause and sets
	// the failed state directly.
	@Override
	public void taskFailed(ModuleDiscoveryTask task, Exception e) {
		failed(e);
	}

	@Override
	public void taskFailed(ModuleDiscoveryTask task) {
		complete(BJobState.failed);
	}

	/*
	 * Helpers
	 */

	public static FullPointDiscoveryTask makeFullPointDiscoveryTask(final BTrendDevice device, final boolean doDirectories,
	                                                                final boolean allowDesignationDuplicates,
	                                                                final PointDiscoveryTaskHost host) {
		// The task's specs come from the constraints database service of the device's network.
		BConstraintsDbService db = TrendUtil.getTrendNetwork(device).getConstraintsDbService();

		return new FullPointDiscoveryTask(device, db.getTsomSpecs(),
				doDirectories, allowDesignationDuplicates, host);
	}

	static String getModuleElementsSummaryString(Stream<ModuleElement> modules) {
		// Each module contributes its full name and item index, joined by ", ". An empty stream
		// gives an empty string.
		return modules.map(ModuleElement::getFullNameAndItemIndex)
		              .collect(Collectors.joining(", "));
	}

	/*
	 * Discovered elements resolution
	 */

	/**
	 * Loads point discovery results under the specified point discovery-related ORD.
	 * <em>Note:</em> the search must be performed in the context of this discovery job object.
	 *
	 * @param ord ORD to resolve
	 * @return list of children
	 */
	public Object[] getDiscoveredPointChildren(BOrd ord) {
		// The call goes through the action slot, so doDiscoverChildren does the work. The ORD must
		// resolve relative to this job, since the points live under its results component.
		return ((BVector) invoke(discoverChildren, ord)).getChildComponents();
	}

	/**
	 * Implementation of the {@code discoverChildren} action, see {@link #getDiscoveredPointChildren(BOrd)}.
	 *
	 * @param ord ORD to resolve
	 * @return list of children
	 */
	public BVector doDiscoverChildren(BOrd ord) {
		try {
			// An ORD that fails to resolve is caught below and yields an empty vector.
			BDiscoveredPoint parent = (BDiscoveredPoint) ord.resolve(this).get();

			// Attempt to discover children points for element if any:
			// composite items load their parameters, array leaf parameters get one child per array item
			SpecParameterResolver.ResolvedStrategyItem resolvedElement = parent.getDiscoveredElement();
			if (resolvedElement instanceof SpecParameterResolver.ResolvedCompositeItem) {
				parameterResolver.loadParameters((SpecParameterResolver.ResolvedCompositeItem) resolvedElement);
				// Loading fills the parent's own child vector, which is returned as it is.
				return parent.getChildren();
			} else if (resolvedElement instanceof SpecParameterResolver.ResolvedLeafParameter) {
				SpecParameterResolver.ResolvedLeafParameter resolvedParameter = (SpecParameterResolver.ResolvedLeafParameter) resolvedElement;
				// Non-array leaf parameters and any other element kind fall through to an empty
				// vector.
				if (resolvedParameter.isArray()) {
					return tryLoadChildrenForArray(parent, resolvedParameter);
				}
			}
		} catch (UnresolvedException e) {
			return new BVector();
		}
		return new BVector();
	}

	private static BVector tryLoadChildrenForArray(BDiscoveredPoint parent,
	                                               SpecParameterResolver.ResolvedLeafParameter resolvedParameter) {
		ParameterSpecification paramSpec = resolvedParameter.getParamSpec();
		ParameterArraySpecification arraySpec = resolvedParameter.getArraySpec();

		BVector children = parent.getChildren();
		// Existing children are cleared first, so expanding the same array twice rebuilds its
		// items rather than duplicating them.
		children.removeAll();

		// A count of -1 or lower produces no children. Otherwise the indices run from the lower
		// bound for count items: a lower bound of 1 and a count of 3 give items 1, 2 and 3.
		if (arraySpec.getCount() > -1) {
			for (int i = arraySpec.getLowerBound(); i < arraySpec.getLowerBound() + arraySpec.getCount(); ++i) {
				ParameterElement parentParamElement = (ParameterElement) parent.getTextTreeElement();

				// generate a new path
				ParameterElement childParamElement = new ParameterElement(parentParamElement.getElementName(), i, -1, ParameterType.DEFAULT);

				AbstractStrategyElement ancestors = parentParamElement.cloneAncestors();
				ancestors.addElement(childParamElement);

				// update each array item
				BDiscoveredPoint child = new BDiscoveredPoint();
				// The point reference comes from the per-index parameter element. The label reads
				// "[i] " plus the parent's label, so index 2 under label L gives "[2] L". The item
				// is writable unless the parameter spec is read-only, and it inherits the parent's
				// module type.
				child.setPointReference(BDiscoveredPoint.getPointReferenceForStrategyElement(childParamElement));
				child.setLabel(String.format("[%d] %s", i, parent.getLabel()));
				child.setIsWritable(!paramSpec.isReadOnly());
				child.setModuleType(parent.getModuleType());
				// The item's data type comes from the array's element type, not from the parameter
				// itself. setFacetsForDataType is called only after that type is set.
				TsomDataType tsomType = TsomDataType.fromOrdinalValue(arraySpec.getElementType());
				child.setValueDataType(tsomType.getOrdinal());
				child.setFacetsForDataType();

				// The slot name joins the parameter's text name and the index, then escapes the
				// result for slot paths. Text name T and index 2 give the escaped form of "T2".
				children.add(SlotPath.escape(paramSpec.getTextName() + i), child);
			}
		}

		// The vector returned is the one the parent holds, so callers see the parent's updated
		// children.
		return children;
	}
}
