/*
 * Keeps one process-wide sorted set of parsed history records for a single panel and fills it by
 * running message list tasks. Each load method first calls keepPanel, so switching panels drops
 * the old records. Each task callback adds the returned batch to the shared set and then hands the
 * caller the whole set, not just the batch. The single instance is reached through
 * companion.getInstance, whose Kotlin Lazy initializer returns the instance built by
 * InstanceHolder.
 */
package org.dorbezo.ismc.presentation.history;

import app.panel.Panel;
import app.panel.ParsedRecord;

import app.remote.task.MessageListTask;

import core.util.callback.ResultCallback;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/** In-memory cache of panel history events, filled from the message list task. */
public final class HistoryCache {
	/**
	 * Ordered by EventTimeComparator; records that compare equal count as duplicates and are kept
	 * once. The set holds the records of one panel, eventsPanelId.
	 */
	private final TreeSet<ParsedRecord> events = new TreeSet<ParsedRecord>(EventTimeComparator.INSTANCE);
	/**
	 * Defaults to 0, so before the first load the empty set counts as belonging to panel id 0.
	 */
	private int eventsPanelId;

	public static final HistoryCacheCompanion companion = new HistoryCacheCompanion();

	public static final Lazy getInstanceLazy() {
		return instanceLazy;
	}

	private static final Lazy instanceLazy = LazyKt.lazy(HistoryCacheInitializer.INSTANCE);

	public final TreeSet<ParsedRecord> getEvents() {
		return events;
	}

	/** Empties the set when another panel's records are asked for. */
	private void keepPanel(Panel panel) {
		if (panel.id != eventsPanelId) {
			events.clear();
			eventsPanelId = panel.id;
		}
	}

	/**
	 * Requests count records relative to a reference date. That date is the current time when the
	 * set is empty, otherwise the timestamp of the set's last element under EventTimeComparator.
	 */
	public final void loadEvents(Panel panel, int count, final ResultCallback<Collection<ParsedRecord>> consumer) {
		ResultCallback<List<ParsedRecord>> callback;
		final int panelId;
		Date received;
		callback = new ResultCallback<List<ParsedRecord>>() {
			@Override
			public void onResult(List<ParsedRecord> list) {
                addEvents(list);
			}
			public final void addEvents(List<ParsedRecord> newEvents) {
				// addAll drops records the comparator treats as equal to ones already held. The
				// consumer receives the live set, so later loads change what it sees.
				HistoryCache.this.getEvents().addAll(newEvents);
				consumer.onResult(HistoryCache.this.getEvents());
			}
		};
		panelId = panel.id;
		keepPanel(panel);
		if (this.events.isEmpty()) {
			received = new Date();
		} else {
			received = events.last().timestamp;
		}
		new MessageListTask(callback, panelId, received, count).run();
	}

	public final void loadEventsBefore(Panel panel, int count, Date receivedBefore, final ResultCallback<Collection<ParsedRecord>> consumer) {
		keepPanel(panel);
		// Answers from memory without a request when the set has records and its last timestamp is
		// at or before receivedBefore. For example, a last record at 10:00 and receivedBefore
		// 10:05 returns the cached set at once. An empty set always goes to the task.
		if ((!this.events.isEmpty()) && this.events.last().timestamp.compareTo(receivedBefore) <= 0) {
			consumer.onResult(this.events);
		} else {
			new MessageListTask(new ResultCallback<List<ParsedRecord>>() {
				@Override
				public void onResult(List<ParsedRecord> list) {
					addEvents(list);
				}

				public final void addEvents(List<ParsedRecord> newEvents) {
					HistoryCache.this.getEvents().addAll(newEvents);
					consumer.onResult(HistoryCache.this.getEvents());
				}
			}, panel.id, receivedBefore, count).run();
		}
	}

	/**
	 * Unlike loadEventsBefore, this always sends a request, whatever the set already holds.
	 */
	public final void fetchEventsBefore(Panel panel, int count, Date receivedBefore, final ResultCallback<Collection<ParsedRecord>> consumer) {
		keepPanel(panel);
		new MessageListTask(new ResultCallback<List<ParsedRecord>>() {
			@Override
			public void onResult(List<ParsedRecord> list) {
				addEvents(list);
			}

			public final void addEvents(List<ParsedRecord> newEvents) {
				HistoryCache.this.getEvents().addAll(newEvents);
				consumer.onResult(HistoryCache.this.getEvents());
			}
		}, panel.id, receivedBefore, count).run();
	}

	private HistoryCache() {
		super();
	}


	public static final class HistoryCacheCompanion {
		private HistoryCacheCompanion() {
			super();
		}

		/**
		 * Returns the single HistoryCache created by InstanceHolder.
		 */
		public final HistoryCache getInstance() {
			// The Lazy runs HistoryCacheInitializer at most once, and later calls return the same
			// stored value.
			Lazy lazyGetHistoryCacheInstance = HistoryCache.getInstanceLazy();
			return (HistoryCache) lazyGetHistoryCacheInstance.getValue();
		}
	}

	static final class HistoryCacheInitializer extends Lambda<HistoryCache> implements Function0<HistoryCache> {
		public static final HistoryCacheInitializer INSTANCE = new HistoryCacheInitializer();

		HistoryCacheInitializer() {
			super(0);
		}

		@Override
		public final HistoryCache invoke() {
			// Returns InstanceHolder's static instance, which is created when the JVM initializes
			// InstanceHolder.
			return InstanceHolder.INSTANCE.getInstance();
		}
	}

	static final class InstanceHolder {
		public static final InstanceHolder INSTANCE = new InstanceHolder();

		private static final HistoryCache instance = new HistoryCache();

		public final HistoryCache getInstance() {
			return instance;
		}

		private InstanceHolder() {
			super();
		}
	}

	static final class EventTimeComparator<T> implements Comparator<ParsedRecord> {
		public static final EventTimeComparator INSTANCE = new EventTimeComparator();

		@Override
		public final int compare(ParsedRecord first, ParsedRecord second) {
			// Calls ParsedRecord's own compareTo with the arguments swapped, which reverses its
			// natural order. A result of 0 makes the TreeSet keep only one of the two records.
			return second.compareTo(first);
		}

		EventTimeComparator() {

		}
	}
}
