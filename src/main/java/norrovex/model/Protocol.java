package norrovex.model;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import norrovex.observations.Observations;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A possibly complex protocol for an experimental run.
 */
public class Protocol implements Cloneable {
	public static final int OBSERVATION_TIME = 0;
	public static final int OBSERVATION_KEY = 1;

	/**
	 * The events in this protocol, in no particular order except when just modified; then, they are kept sorted by start time. If there are multiple
	 * events with the same start time, they retain the order in which they were added to this list.
	 */
	public final List<ProtocolEvent> events = new ArrayList<ProtocolEvent>();

	private String experimentName = "";
	private String experimentNotes = "";
	/**
	 * The default event carries the base rates. It sits outside the events list, so its start time
	 * and duration of zero never take part in overlap or time-span calculations.
	 */
	public ProtocolEvent defaultEvent = new ProtocolEvent(0, 0, "Default rates", ProtocolEvent.EventType.NONE, null, null, null, Rates.getDefaultRates());
	public File file;
	public boolean modified = true; // Whether there are unsaved changes
	private final List<ProtocolListener> protocolListeners = new ArrayList<ProtocolListener>();
	private Observations observations;
	private VesicleModelConfiguration configuration = new VesicleModelConfiguration();
	private static final int START_TIME = 0;
	private static final int END_TIME = 1;

	public Protocol() {

	}

	/**
	 * Get the name of the experiment.
	 *
	 * @return experiment name
	 */
	public String getExperimentName() {
		return experimentName;
	}

	/**
	 * Set the name of the experiment.
	 *
	 * @param experimentName experiment name
	 */
	public void setExperimentName(final String experimentName) {
		// Null is rejected so that the equals check below can never be called on null and the
		// exported name row always has text.
		if (experimentName == null) {
			throw new NullPointerException();
		}
		if (!this.experimentName.equals(experimentName)) {
			modified = true;
		}
		this.experimentName = experimentName;
		// Listeners are notified even when the name is unchanged, but the modified flag is only
		// raised on a real change.
		fireProtocolModified();
	}

	/**
	 * Notes about the experiment.
	 *
	 * @return experiment notes
	 */
	public String getExperimentNotes() {
		return experimentNotes;
	}

	/**
	 * Set the notes about the experiment.
	 *
	 * @param experimentNotes notes
	 */
	public void setExperimentNotes(final String experimentNotes) {
		if (experimentNotes == null) {
			throw new NullPointerException();
		}
		if (!this.experimentNotes.equals(experimentNotes)) {
			modified = true;
		}
		this.experimentNotes = experimentNotes;
		fireProtocolModified();
	}

	/**
	 * Get the default rates for this protocol--this is the base state when there is no other {@link ProtocolEvent} (or other
	 * {@link ProtocolEvent ProtocolEvents} have no rates defined that affect the relevant {@link RateChangeEvent}).
	 *
	 * @return the default rates for this protocol
	 */
	public Rates getDefaultRates() {
		return defaultEvent.rates;
	}

	/**
	 * Set the default rates for this protocol--this is the base state when there is no other {@link ProtocolEvent} (or other
	 * {@link ProtocolEvent ProtocolEvents} have no rates defined that affect the relevant {@link RateChangeEvent}).
	 *
	 * @param rates the default rates for this protocol
	 */
	public void setDefaultRates(final Rates rates) {
		// This neither sets the modified flag nor notifies listeners.
		defaultEvent.rates = rates;
	}

	/**
	 * The row layout is fixed: name, notes, configuration, default rates, then one row per event.
	 * importData reads rows back by position and label, so these two methods must change together.
	 */
	public List<String[]> exportData() {
		final List<String[]> result = new ArrayList<String[]>();
		result.add(new String[] { "Experiment name", experimentName });
		result.add(new String[] { "Experiment notes", experimentNotes });
		final String[] configurationData = configuration.exportData();
		final String[] output = new String[configurationData.length + 1];
		// The values are shifted one place right to leave room for the label in the first column.
		// For example, six configuration values give a seven-column row, which is what importData
		// requires.
		System.arraycopy(configurationData, 0, output, 1, configurationData.length);
		output[0] = "Configuration";
		result.add(output);
		final String[] ratesData = getDefaultRates().exportData();
		final String[] defaultRates = new String[1 + ratesData.length];
		System.arraycopy(ratesData, 0, defaultRates, 1, ratesData.length);
		defaultRates[0] = "Default rates";
		result.add(defaultRates);
		for (final ProtocolEvent event : events) {
			result.add(event.exportData());
		}
		return result;
	}

	public void save(final File outputFile) throws IOException {
		final CSVWriter writer = new CSVWriter(new FileWriter(outputFile));
		try {
			writer.writeAll(exportData());
		}
		finally {
			writer.close();
		}
		file = outputFile;
		// The flag is cleared only after the writer closes without error. A failed write leaves
		// the file reference and the modified flag as they were.
		modified = false;
	}

	public static Protocol load(final File inputFile) throws IOException {
		final CSVReader reader = new CSVReader(new FileReader(inputFile));
		try {
			final List<String[]> importData = reader.readAll();
			final Protocol protocol = importData(importData);
			protocol.file = inputFile;
			protocol.modified = false;
			return protocol;
		}
		finally {
			reader.close();
		}
	}

	/**
	 * The column counts checked here (2, 7, 14) must match what the configuration and Rates export
	 * methods produce. Any mismatch in label or width throws IllegalArgumentException and no
	 * protocol is returned.
	 */
	public static Protocol importData(final List<String[]> importData) {
		// Name, notes, configuration and default rates rows are required
		if (importData.size() < 4) throw new IllegalArgumentException();
		final Protocol protocol = new Protocol();
		if (importData.get(0).length == 2 && "Experiment name".equals(importData.get(0)[0])) protocol.experimentName = importData.get(0)[1];
		else throw new IllegalArgumentException();
		if (importData.get(1).length == 2 && "Experiment notes".equals(importData.get(1)[0])) protocol.experimentNotes = importData.get(1)[1];
		else throw new IllegalArgumentException();
		if (importData.get(2).length == 7 && "Configuration".equals(importData.get(2)[0])) {
			final String[] configurationData = Arrays.copyOfRange(importData.get(2), 1, 7);
			protocol.configuration = VesicleModelConfiguration.importData(configurationData);
		}
		else throw new IllegalArgumentException();
		if (importData.get(3).length == 14 && "Default rates".equals(importData.get(3)[0])) {
			final String[] ratesData = Arrays.copyOfRange(importData.get(3), 1, 14);
			protocol.setDefaultRates(Rates.importData(ratesData));
		}
		else throw new IllegalArgumentException();
		for (int i=4; i < importData.size(); i++) {
			// Events are added straight to the list without sorting, so they keep whatever order
			// the file gives them.
			protocol.events.add(ProtocolEvent.importData(importData.get(i)));
		}
		return protocol;
	}

	/**
	 * Add this event to this protocol. {@link #events} will be re-sorted.
	 *
	 * @param protocolEvent the event to add
	 */
	public void addEvent(final ProtocolEvent protocolEvent) {
		events.add(protocolEvent);
		sortEvents();
	}

	public void setEvents(final ProtocolEvent... protocolEvents){
		this.events.clear();
		for(ProtocolEvent event : protocolEvents){
			this.events.add(event);
		}
		sortEvents();
	}

	public void removeEvent(final ProtocolEvent protocolEvent) {
		events.remove(protocolEvent);
		sortEvents();
	}

	public void sortEvents() {
		Collections.sort(events, new Comparator<ProtocolEvent>() {
				@Override
				public int compare(final ProtocolEvent o1, final ProtocolEvent o2) {
					// Collections.sort is stable, so events with the same start time keep the
					// order in which they were added.
					return Double.compare(o1.getStartTime(), o2.getStartTime());
				}
			});
	}

	/**
	 * Throws IndexOutOfBoundsException for an invalid index. Identity is compared rather than
	 * equals, so an equal but separate event still counts as another event.
	 */
	public boolean isOverlappingTime(final int index) {
		final ProtocolEvent chosenEvent = events.get(index);
		for (final ProtocolEvent event : events) {
			if (event == chosenEvent) continue;
			if (isOverlappingTime(event.getStartTime(), event.getStartTime() + event.getDuration(), chosenEvent.getStartTime(), chosenEvent.getStartTime()
					+ chosenEvent.getDuration())) return true;
		}
		return false;
	}

	public static boolean isOverlappingTime(final double start1, final double end1, final double start2, final double end2) {
		// Intervals are half-open: if one ends exactly where the other starts, they do not
		// overlap. For example, [0,5) and [5,8) give false, while [0,5) and [4,8) give true.
		if (start1 < start2 && end1 > start2 || start1 >= start2 && end2 > start1) return true;
		return false;
	}

	/**
	 * Duplicate this protocol, with a suitable experiment name change.
	 *
	 * @return copy of this protocol
	 */
	public Protocol duplicate() {
		final Protocol duplicate = clone();
		duplicate.experimentName = experimentName + " copy";
		duplicate.modified = true;
		return duplicate;
	}

	/**
	 * Clone an existing protocol. The default event and the values in {@link #events} are cloned.
	 *
	 * @return a clone of this Protocol
	 */
	@Override
	public Protocol clone() {
		// Observations and configuration are shared with the original rather than cloned, and
		// listeners are not carried over.
		final Protocol clone = new Protocol();
		clone.experimentName = experimentName;
		clone.experimentNotes = experimentNotes;
		clone.defaultEvent = defaultEvent.clone();
		clone.file = file;
		clone.modified = modified;
		clone.observations = observations;
		clone.configuration = configuration;
		for (final ProtocolEvent event : events) {
			clone.events.add(event.clone());
		}
		return clone;
	}

	@Override
	public String toString() {
		final StringBuilder output = new StringBuilder();
		output.append("Protocol(" + experimentName + "):\n");
		output.append(experimentNotes + "\n");
		output.append(events);
		return output.toString();
	}

	/**
	 * Convert the list of possibly overlapping {@link #events} into a non-overlapping list of {@link RateChangeEvent RateChangeEvents}.
	 */
	public List<RateChangeEvent> getRateChangeEvents() {
		// Each time key maps to two lists: events starting at that time and events ending at that
		// time. Times come from double addition, so two ends that differ only by rounding become
		// separate keys.
		final Map<Double, List<ProtocolEvent>[]> timedEvents = new HashMap<Double, List<ProtocolEvent>[]>();
		for (final ProtocolEvent event : events) {
			List<ProtocolEvent>[] currentEvents = timedEvents.get(event.getStartTime());
			if (currentEvents == null) {
				currentEvents = new List[2];
				currentEvents[START_TIME] = new ArrayList<ProtocolEvent>();
				currentEvents[END_TIME] = new ArrayList<ProtocolEvent>();
				timedEvents.put(event.getStartTime(), currentEvents);
			}
			currentEvents[START_TIME].add(event);
			final double endTime = event.getStartTime() + event.getDuration();
			currentEvents = timedEvents.get(endTime);
			if (currentEvents == null) {
				currentEvents = new List[2];
				currentEvents[START_TIME] = new ArrayList<ProtocolEvent>();
				currentEvents[END_TIME] = new ArrayList<ProtocolEvent>();
				timedEvents.put(endTime, currentEvents);
			}
			currentEvents[END_TIME].add(event);
		}
		final List<Double> sortedEventTimes = new ArrayList<Double>(timedEvents.keySet());
		Collections.sort(sortedEventTimes);

		final List<RateChangeEvent> result = new ArrayList<RateChangeEvent>();
		final List<ProtocolEvent> eventStack = new ArrayList<ProtocolEvent>();
		for (final double eventTime : sortedEventTimes) {
			final List<ProtocolEvent>[] currentEvents = timedEvents.get(eventTime);
			// Ends are removed before starts are added. An event that ends at the same moment
			// another begins is therefore gone before the new one becomes active.
			eventStack.removeAll(currentEvents[END_TIME]);
			eventStack.addAll(currentEvents[START_TIME]);
			final List<ProtocolEvent> eventStackSnapshot = new ArrayList<ProtocolEvent>(eventStack);
			// Most recently added events first
			Collections.reverse(eventStackSnapshot);
			final RateChangeEvent rateChangeEvent = new RateChangeEvent(eventTime, eventStackSnapshot, getDefaultRates());
			result.add(rateChangeEvent);
		}
		return result;
	}

	/**
	 * Parse a stack of {@link ProtocolEvent} which are nested into a cumulative set of {@link Rates}. Rate values will be overwritten by outer
	 * stack contents (i.e., newer contents) to produce a single possible {@link Rates} usable by the simulator.
	 *
	 * @param eventStack list of currently active {@link ProtocolEvent ProtocolEvents}
	 * @param baseRates rates to start from
	 * @return the current set of effective {@link Rates}
	 */
	Rates getCurrentStackRates(final Deque<ProtocolEvent> eventStack, final Rates baseRates) {
		Rates result = baseRates;
		// The deque is walked from last to first and each event's rates are layered over the
		// result so far. This lets events nearer the front override those behind them, and the
		// base rates fill in whatever no event sets.
		final Iterator<ProtocolEvent> iter = eventStack.descendingIterator();
		while (iter.hasNext()) {
			final ProtocolEvent event = iter.next();
			result = new Rates(event.getRates(), result);
		}
		return result;
	}

	public double getStartTime() {
		// Starting from zero means the result is never above zero. An empty protocol, or one where
		// every event starts after zero, reports zero.
		double result = 0;
		for (final ProtocolEvent event : events) {
			if (result > event.getStartTime()) {
				result = event.getStartTime();
			}
		}
		return result;
	}

	public double getEndTime() {
		// Starting from zero means the result is never below zero, and an empty protocol reports
		// zero.
		double result = 0;
		for (final ProtocolEvent event : events) {
			final double endTime = event.getStartTime() + event.getDuration();
			if (result < endTime) {
				result = endTime;
			}
		}
		return result;
	}

	public void fireProtocolModified() {
		// Listeners are called on the caller's thread, in the order they registered.
		for (final ProtocolListener listener : protocolListeners) {
			listener.protocolUpdated();
		}
	}

	public void addProtocolListener(final ProtocolListener listener) {
		protocolListeners.add(listener);
	}

	public void removeProtocolListener(final ProtocolListener listener) {
		protocolListeners.remove(listener);
	}

	/**
	 * Set the observations to associate with this protocol.
	 *
	 * @param observations observations reader
	 */
	public void setObservations(final Observations observations) {
		this.observations = observations;
		fireProtocolModified();
	}

	/**
	 * Get the observations for this protocol.
	 *
	 * @return observations reader
	 */
	public Observations getObservations() {
		return observations;
	}

	public VesicleModelConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(final VesicleModelConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Every field, including file, modified and observations, takes part, so two protocols
		// with the same content differ once one of them is saved. Because the hash changes
		// whenever the protocol changes, a Protocol should not be kept as a key in a hash-based
		// collection while it is being edited.
		result = prime * result + (configuration == null ? 0 : configuration.hashCode());
		result = prime * result + (defaultEvent == null ? 0 : defaultEvent.hashCode());
		result = prime * result + (events == null ? 0 : events.hashCode());
		result = prime * result + (experimentName == null ? 0 : experimentName.hashCode());
		result = prime * result + (experimentNotes == null ? 0 : experimentNotes.hashCode());
		result = prime * result + (file == null ? 0 : file.hashCode());
		result = prime * result + (modified ? 1231 : 1237);
		result = prime * result + (observations == null ? 0 : observations.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Protocol other = (Protocol) obj;
		if (configuration == null) {
			if (other.configuration != null) return false;
		}
		else if (!configuration.equals(other.configuration)) return false;
		if (defaultEvent == null) {
			if (other.defaultEvent != null) return false;
		}
		else if (!defaultEvent.equals(other.defaultEvent)) return false;
		if (events == null) {
			if (other.events != null) return false;
		}
		else if (!events.equals(other.events)) return false;
		if (experimentName == null) {
			if (other.experimentName != null) return false;
		}
		else if (!experimentName.equals(other.experimentName)) return false;
		if (experimentNotes == null) {
			if (other.experimentNotes != null) return false;
		}
		else if (!experimentNotes.equals(other.experimentNotes)) return false;
		if (file == null) {
			if (other.file != null) return false;
		}
		else if (!file.equals(other.file)) return false;
		if (modified != other.modified) return false;
		if (observations == null) {
			if (other.observations != null) return false;
		}
		else if (!observations.equals(other.observations)) return false;
		return true;
	}

	/**
	 * Walk back through the events preceding a given event for a given rate index, and find those which define the rate the given event inherits.
	 * If the given event defines the rate itself, only that event is returned. The default event will be in the set if an
	 * {@link Rates.RateValue.Type#INHERITED INHERITED} rate is inherited all the way back to the start of the protocol.
	 *
	 * @param event event which contains some {@link Rates.RateValue.Type#INHERITED INHERITED} rate, to find the parent of
	 * @param rateIndex the rate index, 0-9
	 * @return the set of events affecting the event with the given rate type
	 */
	public Set<ProtocolEvent> getAncestorEventsForRate(final ProtocolEvent event, final int rateIndex) {
		if (event == null) throw new NullPointerException();
		if (!events.contains(event)) throw new IllegalArgumentException("Unknown event: " + event);
		// Rate indexes are limited to 0–9. A rates row has 13 columns, so not every column is a
		// rate value that can be inherited.
		if (rateIndex < 0 || rateIndex >= Rates.VALUES_LENGTH) throw new IllegalArgumentException("Unknown rate index: " + rateIndex);
		final Set<ProtocolEvent> result = new HashSet<ProtocolEvent>();
		if (event.rates.values[rateIndex].type != Rates.RateValue.Type.INHERITED) {
			// Given event defines the rate itself
			result.add(event);
			return result;
		}
		final List<ProtocolEvent> candidates = new ArrayList<ProtocolEvent>();
		for (final ProtocolEvent current : events) {
			// Only events sorted before the given one are searched, so an inheriting event never
			// picks up rates from an event that starts after it.
			if (current == event) break; // Only events sorted before the given event are candidates
			// A candidate must set the rate itself and still be running when the given event
			// starts.
			if (current.rates.values[rateIndex].type != Rates.RateValue.Type.INHERITED && current.getStartTime() + current.getDuration() > event.getStartTime()) {
				candidates.add(current);
			}
		}
		Collections.reverse(candidates); // Later candidates take precedence
		// Intervals are stored as double[] pairs, which hash by identity. Equal intervals
		// therefore do not merge, and the same span may be held more than once.
		final Set<double[]> unaccountedForTimes = new HashSet<double[]>();
		final Set<double[]> accountedForTimes = new HashSet<double[]>();
		final Set<double[]> partialTimes = new HashSet<double[]>();
		// Start by assuming that we're inheriting from the default event, and then narrow that down
		unaccountedForTimes.add(new double[] { event.startTime, event.startTime + event.duration });
		for (final ProtocolEvent candidate : candidates) {
			final double candidateStartTime = candidate.startTime;
			final double candidateEndTime = candidate.startTime + candidate.duration;
			for (final double[] currentTimes : unaccountedForTimes) {
				if (isOverlappingTime(currentTimes[0], currentTimes[1], candidateStartTime, candidateEndTime)) {
					// If the event times overlap, add the event and remove the time from the
					// unaccounted-for times
					accountedForTimes.add(currentTimes);
					result.add(candidate);
					// The parts of an overlapped interval lying outside the candidate stay
					// unexplained. For example, [0,10) against a candidate at [3,6) leaves [0,3)
					// and [6,10).
					if (currentTimes[0] < candidateStartTime) // Include the part before the candidate start time from the unaccounted-for times
						partialTimes.add(new double[] { currentTimes[0], candidateStartTime });
					if (currentTimes[1] > candidateEndTime) // Include the part after the candidate end time from the unaccounted-for times
						partialTimes.add(new double[] { candidateEndTime, currentTimes[1] });
				}
			}
			unaccountedForTimes.removeAll(accountedForTimes);
			unaccountedForTimes.addAll(partialTimes);
			accountedForTimes.clear();
			partialTimes.clear();
			if (unaccountedForTimes.isEmpty()) {
				// We've found all contributing events
				break;
			}
		}
		// If we have unaccounted for times, we are inheriting from the default event
		if (!unaccountedForTimes.isEmpty()) {
			result.add(defaultEvent);
		}
		return result;
	}
}
