/*
 * Discovers every instance of one module family in a device through repeated list-walk requests.
 * Each request is sent only after the previous reply has been handled and its progress event
 * acknowledged. The first request asks for the lowest and highest instances. Each reply's indices
 * are stored in the nested FamilyListWalkState, and the next request walks inward from those
 * bounds until the two ends meet. With middle-index walking on, a probe at the computed midpoint
 * splits the range into a low and a high partition, which are then walked inward in parallel, up
 * to four directions per request. Modules already seen are filtered out by a name set shared
 * across all replies, and the walk ends with a completion event when the bounds meet, a reply is
 * empty, or a request fails.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsRequest;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

/**
 * A ListWalkModuleEnumerator performs list-walks of a specified module family.
 */
public class ListWalkModuleEnumerator extends ModuleFamilyEnumerator {

    /**
     * Holds the bounds, partition flags and progress of the walk. It is read to build each request
     * and updated from each reply, and it is never reset, so one instance performs one walk.
     */
    private final FamilyListWalkState walkState;

    /**
     * Keys from getFullNameAndItemIndex for every module already reported. Walks overlap: when
     * only one module lies between the bounds, the walk up from the low bound and the walk down
     * from the high bound both return it. This set makes each module appear in only one progress
     * event.
     */
    private final HashSet<String> existingModules = new HashSet<>();

    /**
     * One parser is reused for every reply of this walk.
     */
    private final StrategyElementParser parser;

    /**
     * Set once the bounds meet or a reply holds no elements. After that, further replies are
     * ignored, and the pending progress future leads to the completion event instead of another
     * request.
     */
    private boolean completed;

    /**
     * Initialise a new ListWalkModuleEnumerator instance.
     */
    public ListWalkModuleEnumerator(MessageCommunicator communicator, TrendDeviceAddress address,
            ModuleFamily moduleFamily, String moduleParameters, TrendContextualisedLogger logger, Object arg) {
        super(communicator, address, logger, arg);

        cancelled = false;
        this.parser = new StrategyElementParser();

        this.walkState = new FamilyListWalkState(moduleFamily, moduleParameters);
        // Middle-index walking is on by default. disableMiddleIndexWalk should be called before
        // enumerateAsync, because the flag is read both when formatting requests and when
        // interpreting replies.
        walkState.setDoMiddleIndices(true);
    }

    /**
     * Specifies that the module discovery mechanism should not use the 'middlepoint index
     * discovery' method.
     */
    public void disableMiddleIndexWalk() {
        // The first request is the same either way; the flag changes how later requests are built
        // and how replies are assigned to index slots.
        this.walkState.setDoMiddleIndices(false);
    }

    /**
     * Sends only the first request; every later request is sent from the reply handling chain.
     * Calling this again while a walk runs would start a second chain on the same state.
     */
    @Override
    public void enumerateAsync() {

        sendNextListWalkRequest();
    }

    /**
     * Builds the next request from the current walk state and sends it. The reply is handled
     * asynchronously, and from there listWalkReplyReceived decides whether another request
     * follows. A cancelled walk sends nothing and fires no completion event.
     */
    private void sendNextListWalkRequest() {
        if (cancelled) {
            return;
        }

        // The datafield carries the index filters derived from the walk state; the other request
        // arguments are the same for every list-walk request.
        final String datafield = formatModuleFamilyListWalkString(walkState);

        final StructuredTCommsRequest req = new StructuredTCommsRequest('7', this.address, (byte) 5, datafield);

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Sending next list walk discovery request: " + req.getFrameAsString());
        }

        CompletableFuture<ResponseMessage> future = communicator.requestMessage(TransactionPriority.NORMAL, req,
                Timeouts.DEFAULT_REQ);

        // continue processing on the thread where the response came in.
        future.whenComplete((resp, err) -> {
            try {
                if (cancelled) {
                    // no error processing after cancellation.
                    return;
                }

                if (err == null) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "List walk response received: " + resp.getFrameAsString());
                    }

                    // Only the reply's frame text is passed on; it drives both module reporting
                    // and the next step of the walk.
                    listWalkReplyReceived(resp.getFrameAsString());
                } else {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "List walk response failed: " + err);
                    }

                    // A failed transaction ends the walk as unsuccessful with no exception
                    // attached, unlike a failed progress acknowledgement, which goes through
                    // handleFailure.
                    fireEnumerationCompleteEvent(false);
                }
            } catch (Exception e) {
                // An exception from reply handling is logged at FINEST and ends the walk as
                // unsuccessful.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Unexpected error handling list walk response.", e);
                }
                fireEnumerationCompleteEvent(false);
            }
        });
    }

    /**
     * Delegates to the multidirectional format, the only format this enumerator builds.
     */
    private static String formatModuleFamilyListWalkString(FamilyListWalkState family) {
        return formatMultidirectionalListWalkString(family);
    }

    // Formats the list walk message that instructs the device which indices to scan across.
    private static String formatMultidirectionalListWalkString(FamilyListWalkState family) {

        // If the family is fresh ie. the walk has just begun, then use the at-least and at-most filter
        // to find all instances of the current module type at the same time.

        if (!family.getLastLowIndex().isPresent() && !family.getLastHighIndex().isPresent()) {
            // start the first list walk request using the "at least" and "at most" indices.
            return String.format("%1$s{1}(%2$s),%1$s{0}(%2$s)",
                    family.getModuleFamilyTextCommsChar(),
                    family.getParameterString());
        } else {
            // Once some instances of the current module type have been discovered,
            // then use the last known indices of that module type to find other instances of it.

            // if middle-point walking is enabled, use the middle-points of the low and high indices.

            if (family.getDoMiddleIndices()) {
                // Once midpoints are known, each partition is walked inward from both of its ends.
                // The low partition goes from lastLow upward and lastMiddleLow downward; the high
                // partition goes from lastMiddleHigh upward and lastHigh downward. Filter order
                // matters, because listWalkReplyReceived assigns the reply's matching elements to
                // these slots in the same order.
                if (family.getFoundMidPointInstance()) {

                    // With exactly one partition finished, only the other partition's two walks
                    // are sent. With both finished, neither branch returns and the default two-way
                    // walk below is used.
                    if (family.getDoneLowPartition() || family.getDoneHighPartition()) {
                        if (!family.getDoneLowPartition()) {
                            // For family char X, parameters p, lastLow 4 and lastMiddleLow 12,
                            // this gives X4{+}(p),X12{-}(p).
                            return String.format(
                                    "%1$s%2$d{+}(%3$s),%1$s%4$d{-}(%3$s)",
                                    family.getModuleFamilyTextCommsChar(),
                                    unwrap(family.getLastLowIndex()),
                                    family.getParameterString(),
                                    unwrap(family.getLastMiddleLowIndex()));
                        } else if (!family.getDoneHighPartition()) {
                            // Uses the same two-filter layout, so the reply's first matching
                            // element fills middle high and the second fills high, matching the
                            // slots filled when the low partition is done.
                            return String.format(
                                    "%1$s%2$d{+}(%3$s),%1$s%4$d{-}(%3$s)",
                                    family.getModuleFamilyTextCommsChar(),
                                    unwrap(family.getLastMiddleHighIndex()),
                                    family.getParameterString(),
                                    unwrap(family.getLastHighIndex()));
                        }
                    } else {
                        // now do a 4-way parallel list walk across both ends of the low and high partitions
                        return String.format(
                                "%1$s%2$d{+}(%3$s),%1$s%5$d{-}(%3$s),%1$s%6$d{+}(%3$s),%1$s%4$d{-}(%3$s)",
                                family.getModuleFamilyTextCommsChar(),
                                unwrap(family.getLastLowIndex()),
                                family.getParameterString(),
                                unwrap(family.getLastHighIndex()),
                                unwrap(family.getLastMiddleLowIndex()),
                                unwrap(family.getLastMiddleHighIndex()));
                    }
                } else {
                    // Until a midpoint instance is found, the speculative index is probed
                    // directly, with no direction, as a third filter. It is empty before the first
                    // bounding reply, so the plain two-way walk is used then. For example, lastLow
                    // 4, lastHigh 20 and midpoint 12 give X4{+}(p),X20{-}(p),X12(p).
                    if (family.getSpeculativeMidpointIndex().isPresent()) {
                        // walk up from low, down from high, and probe the speculative midpoint.
                        return String.format(
                                "%1$s%2$d{+}(%3$s),%1$s%4$d{-}(%3$s),%1$s%5$d(%3$s)",
                                family.getModuleFamilyTextCommsChar(),
                                unwrap(family.getLastLowIndex()),
                                family.getParameterString(),
                                unwrap(family.getLastHighIndex()),
                                unwrap(family.getSpeculativeMidpointIndex()));
                    }
                }
            }

            // default: perform a regular Low to High list walk of this module family.
            return String.format(
                    "%1$s%2$d{+}(%3$s),%1$s%4$d{-}(%3$s)",
                    family.getModuleFamilyTextCommsChar(),
                    unwrap(family.getLastLowIndex()),
                    family.getParameterString(),
                    unwrap(family.getLastHighIndex()));
        }
    }

    /**
     * Reads a bound that the walk state must already hold; an empty bound throws
     * IllegalStateException instead of formatting a missing index.
     */
    private static int unwrap(Optional<Integer> index) {
        return index.orElseThrow(() -> new IllegalStateException("List walk index not set."));
    }

    /**
     * Parses one reply, reports its new modules, and records the indices found for this family. It
     * then waits for the listener's progress future before sending the next request or firing
     * completion. Indices are taken positionally from the reply's matching elements, so the
     * assignment below must mirror the filter order used in formatMultidirectionalListWalkString.
     */
    private void listWalkReplyReceived(String datafield) {
        if (cancelled || completed) {
            return;
        }

        // Strict parsing of the frame text. Its modules() are the source of both the new-module
        // list and the index bounds.
        final StrategyElementTreeRoot elements = parser.parseElementTree(
                datafield,
                TextCommsProtocolType.STRUCTURED_TEXT_COMMS,
                TextCommsSpecConformanceMode.STRICT);

        // Only modules not seen in any earlier reply, kept in reply order.
        final ArrayList<ModuleElement> foundModules = new ArrayList<>();

        if (elements.getElementCount() > 0) {
            // zero-out the indices of the family we just got a reply back for.
            Optional<Integer> fam1HighIndex = Optional.empty();
            Optional<Integer> fam1LowIndex = Optional.empty();
            Optional<Integer> fam1MiddleLowIndex = Optional.empty();
            Optional<Integer> fam1MiddleHighIndex = Optional.empty();

            for (final ModuleElement moduleElement : elements.modules()) {

                // handle duplicate module elements.
                if (!existingModules.contains(moduleElement.getFullNameAndItemIndex())) {
                    existingModules.add(moduleElement.getFullNameAndItemIndex());
                    foundModules.add(moduleElement);
                }

                // determine the partitions' high and low indices

                if (getWalkState().getModuleFamilyTextCommsChar().equals(moduleElement.getElementName())) {
                    // In partition mode, slots are filled in request order (lo, midlo, midhi, hi),
                    // skipping the slots of a finished partition. For example, a four-way reply
                    // with indices 6, 10, 13 and 18 gives lo 6, midlo 10, midhi 13 and hi 18.
                    if (getWalkState().getDoMiddleIndices() && getWalkState().getFoundMidPointInstance()) {
                        if (!getWalkState().getDoneLowPartition()) {
                            if (!fam1LowIndex.isPresent()) {
                                // assumes the device replies in index order.
                                fam1LowIndex = Optional.of(moduleElement.getElementIndex());
                                // continue stops one element from filling both a low slot and a
                                // high slot.
                                continue;
                            } else if (!fam1MiddleLowIndex.isPresent()) {
                                fam1MiddleLowIndex = Optional.of(moduleElement.getElementIndex());
                                continue;
                            }
                        }

                        // Reached by the third and fourth elements of a four-way reply, or by the
                        // first and second when the low partition is already done.
                        if (!getWalkState().getDoneHighPartition()) {
                            if (!fam1MiddleHighIndex.isPresent()) {
                                fam1MiddleHighIndex = Optional.of(moduleElement.getElementIndex());
                            } else if (!fam1HighIndex.isPresent()) {
                                fam1HighIndex = Optional.of(moduleElement.getElementIndex());
                            }
                        }
                    } else {
                        // For two-way and probe replies, the first element is the walk up from the
                        // low bound and the second is the walk down from the high bound. Any third
                        // distinct index is the probed midpoint.
                        if (!fam1LowIndex.isPresent()) {
                            // assumes the device replies in index order.
                            fam1LowIndex = Optional.of(moduleElement.getElementIndex());
                        } else if (!fam1HighIndex.isPresent()) {
                            fam1HighIndex = Optional.of(moduleElement.getElementIndex());
                        } else if (fam1LowIndex.get().equals(moduleElement.getElementIndex())
                                || fam1HighIndex.get().equals(moduleElement.getElementIndex())) {
                            // An element repeating the low or high index is not a midpoint, so it
                            // is skipped.
                            continue;
                        } else {
                            // Both middle slots get the same index, so the low partition ends and
                            // the high partition starts at the found midpoint. If several extra
                            // indices appear, the last one wins.
                            fam1MiddleHighIndex = Optional.of(moduleElement.getElementIndex());

                            // This will not always be true because the first Middle module returned
                            // in the returned data-field block
                            // may actually match the lowest index of that module type actually found/expected.
                            fam1MiddleLowIndex = Optional.of(moduleElement.getElementIndex());
                        }
                    }
                }
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        String.format("Found %d more %s instances (%s), total is now %d. List progress = %d%%.",
                                foundModules.size(),
                                walkState.family,
                                getModuleSummary(foundModules),
                                this.existingModules.size(),
                                walkState.getProgress()));
            }

            // The progress value here is the one computed after the previous reply, because
            // updateProgress runs only inside updateMultiDirectionListWalkRequest below.
            final CompletableFuture<Void> future = fireEnumerationProgressEvent(foundModules, walkState.getProgress());

            // Only update the walk indices when the reply bounded a range of the current module type.
            if (!completed) {
                // Each pair is the two ends of one range, matching the pairs that
                // updateMultiDirectionListWalkRequest checks. A reply that fills no pair leaves
                // the walk state unchanged.
                if ((fam1HighIndex.isPresent() && fam1LowIndex.isPresent())
                        || (fam1LowIndex.isPresent() && fam1MiddleLowIndex.isPresent())
                        || (fam1MiddleHighIndex.isPresent() && fam1HighIndex.isPresent())) {
                    updateMultiDirectionListWalkRequest(
                            this.getWalkState(),
                            fam1LowIndex,
                            fam1HighIndex,
                            fam1MiddleLowIndex,
                            fam1MiddleHighIndex);
                }

                // The next request waits for the listener's future, so a slow listener also slows
                // the walk.
                if (future != null) {
                    future.whenComplete((result, err) -> {
                        if (err == null) {
                            // completed is read again because the update above may have set it
                            // after the outer check.
                            if (!completed) {
                                sendNextListWalkRequest();
                            } else {
                                fireEnumerationCompleteEvent(true);
                            }
                        } else {
                            // A failed acknowledgement ends the walk with the unwrapped exception.
                            handleFailure(err);
                        }
                    });
                }
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        String.format("No instances of module type %s found in this device.",
                                walkState.family));
            }

            // An empty reply, including one to the very first request, means no instance of the
            // family was returned. The walk ends successfully, and completed makes any later reply
            // be ignored.
            this.completed = true;

            fireEnumerationCompleteEvent(true);
        }
    }

    /**
     * Folds one reply's bounds into the walk state and decides whether the walk is complete. If
     * not, it prepares the speculative midpoint and the progress for the next request. Before a
     * midpoint is found, the outer bounds are checked; afterwards each partition is checked
     * separately, and the walk is done only when both are.
     */
    private void updateMultiDirectionListWalkRequest(
            FamilyListWalkState family,
            Optional<Integer> lo,
            Optional<Integer> hi,
            Optional<Integer> midlo,
            Optional<Integer> midhi) {
        boolean done = false;

        if (!family.getFoundMidPointInstance()) {
            if (lo.isPresent() && hi.isPresent()) {
                // Completion is tested against the previous bounds before they are overwritten,
                // because one completion case compares the new indices with the old ones.
                done = isMultiDirectionListWalkComplete(lo.get(), hi.get(), family.getLastLowIndex(),
                        family.getLastHighIndex());

                family.setLastLowIndex(lo);
                family.setLastHighIndex(hi);
            }

            // Both middle slots are filled only by the third distinct index of a reply, so this
            // switches the following request to partition mode.
            if (midlo.isPresent() && midhi.isPresent()) {
                // we've found the mid-points.
                family.setLastMiddleLowIndex(midlo);
                family.setLastMiddleHighIndex(midhi);
                family.setFoundMidPointInstance(true);
            }
        } else {
            // keep track of the ends of the low and high partitions
            // and keep searching through them until they reach their corresponding
            // middlepoint indices.

            if (!family.getDoneLowPartition() && lo.isPresent() && midlo.isPresent()) {
                // In the low partition, lo was walked up from the old low and midlo was walked
                // down from the old middle low; the partition is complete once they meet.
                if (isMultiDirectionListWalkComplete(
                        lo.get(), midlo.get(),
                        family.getLastLowIndex(), family.getLastMiddleLowIndex())) {
                    family.setDoneLowPartition(true);
                }

                family.setLastLowIndex(lo);
                family.setLastMiddleLowIndex(midlo);
            }

            if (!family.getDoneHighPartition() && midhi.isPresent() && hi.isPresent()) {
                // Mid-High to High
                if (isMultiDirectionListWalkComplete(
                        midhi.get(), hi.get(),
                        family.getLastMiddleHighIndex(),
                        family.getLastHighIndex())) {
                    family.setDoneHighPartition(true);
                }

                family.setLastHighIndex(hi);
                family.setLastMiddleHighIndex(midhi);
            }

            // Even if this reply finished one partition, the walk continues until the other is
            // finished too.
            done = family.getDoneLowPartition() && family.getDoneHighPartition();
        }

        if (done) {
            // listWalkReplyReceived reads this once the progress future finishes, and then fires
            // the successful completion event.
            completed = true;
        } else {
            // it is possible that the estimated middle index still doesn't exist in the controller.
            if (family.getDoMiddleIndices()) {
                // The integer middle of the current outer bounds. For example, low 4 and high 21
                // give 4 + 17 / 2 = 12. It is recomputed after every bounding reply but used only
                // while no midpoint instance has been found.
                if (family.getLastLowIndex().isPresent() && family.getLastHighIndex().isPresent()) {
                    family.setSpeculativeMidpointIndex(
                            Optional.of(unwrap(family.getLastLowIndex()) +
                                    ((unwrap(family.getLastHighIndex()) - unwrap(family.getLastLowIndex())) / 2)));
                }
            }

            // this list-walk hasn't yet seen every instance of this module type, so try again.
            family.updateProgress();
        }
    }

    /**
     * The two walking ends have met when they land on the same index, land on adjacent indices, or
     * have crossed so that each returned the other's previous bound. For example, with previous
     * bounds 3 and 9 and nothing between them, walking up from 3 returns 9 and walking down from 9
     * returns 3, so lo 9 and hi 3 match lasthi and lastlo. With only 6 between them, both walks
     * return 6 and lo equals hi.
     */
    private static boolean isMultiDirectionListWalkComplete(int lo, int hi, Optional<Integer> lastlo,
            Optional<Integer> lasthi) {
        return (lo == hi) || (hi - lo) == 1 ||
                ((lastlo.filter(g -> g.equals(hi)).isPresent() && lasthi.filter(g -> g.equals(lo)).isPresent()));
    }

    /**
     * @return the walk state for this enumerator.
     */
    private FamilyListWalkState getWalkState() {
        return walkState;
    }

    /**
     * @return the module family being enumerated.
     */
    public ModuleFamily getModuleFamily() {
        return walkState.family;
    }

    /**
     * Mutable state of one family walk: the outer bounds, the partition ends once a midpoint has
     * been found, and the first-seen extremes used to compute progress. Optional.empty marks a
     * bound that is not yet known.
     */
    private static class FamilyListWalkState {
        private boolean doMiddle;
        /**
         * Set once a reply yields a midpoint index. It is never cleared, so the walk stays in
         * partition mode.
         */
        private boolean foundMiddle;
        private Optional<Integer> lastLowIndex;
        private Optional<Integer> lastHighIndex;
        private Optional<Integer> lastMiddleLowIndex;
        private Optional<Integer> lastMiddleHighIndex;
        /**
         * The computed midpoint of the outer bounds, probed until an instance is found there.
         */
        private Optional<Integer> speculativeMidpointIndex;
        private boolean doneLowPartition;
        private boolean doneHighPartition;

        /**
         * The family being walked.
         */
        private final ModuleFamily family;

        /**
         * Text placed in parentheses after each index filter of the request.
         */
        private final String parameters;

        /**
         * The first low bound ever recorded, kept as the fixed lower extreme for progress.
         */
        private Optional<Integer> lowestIndex;

        /**
         * The first high bound ever recorded, kept as the fixed upper extreme for progress.
         */
        private Optional<Integer> highestIndex;

        /**
         * The first recorded start of the high partition, used as that partition's fixed inner
         * edge for progress.
         */
        private Optional<Integer> lowestHighPartitionIndex;

        /**
         * The first recorded end of the low partition, used as that partition's fixed inner edge
         * for progress.
         */
        private Optional<Integer> highestLowPartitionIndex;

        /**
         * Starts at 0 and changes only in updateProgress.
         */
        private int progress;

        /**
         * Initialise a new instance of FamilyListWalkState.
         */
        FamilyListWalkState(ModuleFamily moduleFamily, String parameters) {
            this.family = moduleFamily;
            this.lastLowIndex = Optional.empty();
            this.lastHighIndex = Optional.empty();
            this.lastMiddleLowIndex = Optional.empty();
            this.lastMiddleHighIndex = Optional.empty();

            this.highestIndex = Optional.empty();
            this.lowestIndex = Optional.empty();

            this.lowestHighPartitionIndex = Optional.empty();
            this.highestLowPartitionIndex = Optional.empty();

            this.doMiddle = false;
            this.foundMiddle = false;

            this.doneLowPartition = false;
            this.doneHighPartition = false;

            this.speculativeMidpointIndex = Optional.empty();

            this.parameters = parameters;
        }

        /**
         * The single-character family code as a String, used both as the filter prefix in requests
         * and to match element names in replies.
         */
        public String getModuleFamilyTextCommsChar() {
            return String.valueOf(family.getFamilyTextCommsChar());
        }

        /**
         * @return the parameters string.
         */
        public String getParameterString() {
            return parameters;
        }

        /**
         * @return the highest known module index for this family.
         */
        public Optional<Integer> getLastHighIndex() {
            return lastHighIndex;
        }

        /**
         * Sets the highest known module index for this family.
         */
        public void setLastHighIndex(Optional<Integer> value) {
            this.lastHighIndex = value;
        }

        /**
         * @return the lowest known module index for this family.
         */
        public Optional<Integer> getLastLowIndex() {
            return lastLowIndex;
        }

        /**
         * Sets the lowest known module index for this family.
         */
        public void setLastLowIndex(Optional<Integer> value) {
            this.lastLowIndex = value;
        }

        /**
         * @return the upper end of the low partition of this family.
         */
        public Optional<Integer> getLastMiddleLowIndex() {
            return lastMiddleLowIndex;
        }

        /**
         * Sets the upper end of the low partition of this family.
         */
        public void setLastMiddleLowIndex(Optional<Integer> value) {
            this.lastMiddleLowIndex = value;
        }

        /**
         * @return the lower end of the high partition of this family.
         */
        public Optional<Integer> getLastMiddleHighIndex() {
            return lastMiddleHighIndex;
        }

        /**
         * Sets the lower end of the high partition of this family.
         */
        public void setLastMiddleHighIndex(Optional<Integer> value) {
            this.lastMiddleHighIndex = value;
        }

        /**
         * @return determines if this list walk will perform a midpoint sweep across this family
         *         once the initial low to high sweep is complete.
         */
        public boolean getDoMiddleIndices() {
            return this.doMiddle;
        }

        /**
         * Sets whether this list walk will perform a midpoint sweep across this family
         * once the initial low to high sweep is complete.
         */
        public void setDoMiddleIndices(boolean value) {
            this.doMiddle = value;
        }

        /**
         * @return the estimated index of the midpoint module in this family between the current
         *         low and high indices.
         */
        public Optional<Integer> getSpeculativeMidpointIndex() {
            return speculativeMidpointIndex;
        }

        /**
         * Sets the estimated index of the midpoint module in this family between the current
         * low and high indices.
         */
        public void setSpeculativeMidpointIndex(Optional<Integer> value) {
            this.speculativeMidpointIndex = value;
        }

        /**
         * @return determines whether this list walk has yet discovered an instance between
         *         the low and high indices.
         */
        public boolean getFoundMidPointInstance() {
            return this.foundMiddle;
        }

        /**
         * Sets whether this list walk has yet discovered an instance between
         * the low and high indices.
         */
        public void setFoundMidPointInstance(boolean value) {
            this.foundMiddle = value;
        }

        /**
         * @return determines whether the list walk algorithm has finished performing a
         *         left to medium scan of this family.
         */
        public boolean getDoneLowPartition() {
            return this.doneLowPartition;
        }

        /**
         * Sets whether the list walk algorithm has finished performing a
         * left to medium scan of this family.
         */
        public void setDoneLowPartition(boolean value) {
            this.doneLowPartition = value;
        }

        /**
         * @return determines whether the list walk algorithm has finished performing a
         *         right to medium scan of this family.
         */
        public boolean getDoneHighPartition() {
            return this.doneHighPartition;
        }

        /**
         * Sets whether the list walk algorithm has finished performing a
         * right to medium scan of this family.
         */
        public void setDoneHighPartition(boolean value) {
            this.doneHighPartition = value;
        }

        /**
         * @return the current percentage of the total module index range that has been scanned
         *         across so far.
         */
        public int getProgress() {
            return this.progress;
        }

        /**
         * Recomputes progress from how far the current bounds have moved in from the first-seen
         * extremes. Before partitioning, for example, first bounds 2 and 40 give a total of 38;
         * with current bounds 5 and 30, 38 - 25 = 13 has been covered, so progress is 34. In
         * partition mode each half contributes up to 50. For example, lowest 2, low-partition edge
         * 20, current low 6 and middle low 14 give (18 - 8) / 18 * 50 = 27.
         */
        private void updateProgress() {
            // do most of the progress checking in a try catch block in case we start to get null pointer exceptions etc.
            try {
                // The extremes are latched only once, from the first bounds that appear.
                if (!highestIndex.isPresent() && this.lastHighIndex.isPresent()) {
                    this.highestIndex = this.lastHighIndex;
                }
                if (!lowestIndex.isPresent() && this.lastLowIndex.isPresent()) {
                    this.lowestIndex = this.lastLowIndex;
                }

                if (!lowestHighPartitionIndex.isPresent() && this.lastHighIndex.isPresent()) {
                    this.lowestHighPartitionIndex = this.lastMiddleHighIndex;
                }
                if (!highestLowPartitionIndex.isPresent() && this.lastMiddleLowIndex.isPresent()) {
                    this.highestLowPartitionIndex = this.lastMiddleLowIndex;
                }

                if (this.lowestIndex.isPresent() && this.highestIndex.isPresent()) {
                    // we know the lowest and highest indices, but did the scan cross over the middle?
                    // For example, this occurs on the first scan.

                    if (!this.lastMiddleLowIndex.isPresent() && !this.lastMiddleHighIndex.isPresent()) {
                        // if no middle indices have been found, then only one partition exists.
                        final double MAX_PERCENTAGE_SINGLE_PARTITION = 100.0;

                        // no midpoint indices found yet eg. the first scan, so score on what we know (total range, and the range just checked).
                        // perform: (x / TOTAL) * 100

                        final int totalRange = this.highestIndex.get() - this.lowestIndex.get();

                        // find the area already checked
                        final int foundRange = totalRange - (this.lastHighIndex.get() - this.lastLowIndex.get());

                        // A zero total range gives 0/0, which is NaN in double arithmetic and
                        // becomes 0 after the int cast.
                        progress = (int) (((double) foundRange / (double) totalRange) * MAX_PERCENTAGE_SINGLE_PARTITION);
                    } else {
                        final double MAX_PERCENTAGE_PER_PARTITION = 50.0;

                        // since midpoint partitioning has begun, the list walk progress is measured as a % out of 100
                        // shared between the low and high partitions.
                        if (this.highestLowPartitionIndex.isPresent()
                                && this.lowestHighPartitionIndex.isPresent()
                                && this.lastMiddleLowIndex.isPresent()
                                && this.lastMiddleHighIndex.isPresent()) {
                            final int loRange = this.highestLowPartitionIndex.get() - this.lowestIndex.get();

                            final int foundLoRange = loRange - (this.lastMiddleLowIndex.get() - this.lastLowIndex.get());

                            final int hiRange = this.highestIndex.get() - this.lowestHighPartitionIndex.get();

                            final int foundHiRange = hiRange - (this.lastHighIndex.get() - this.lastMiddleHighIndex.get());

                            final int loProgress = (int) ((double) foundLoRange / (double) loRange *
                                    MAX_PERCENTAGE_PER_PARTITION);

                            final int hiProgress = (int) ((double) foundHiRange / (double) hiRange *
                                    MAX_PERCENTAGE_PER_PARTITION);

                            // Each half is truncated separately, so the sum can be one below the
                            // exact total.
                            progress = loProgress + hiProgress;
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
