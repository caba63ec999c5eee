/*
 * Wraps a servlet HttpSession in reference-counted, monitor-guarded state: per-session services
 * built from factories, a name-keyed data map, an optional user with change signals, an expiry
 * timer and an invalidation flag. The public outer class checks that it is not released and
 * forwards each call to the inner Imp under its own monitor. Imp.newInstance builds the state and
 * then starts the session timer. A Task owned by Imp decides, when it runs, whether to call
 * invalidate on the HttpSession, either on explicit request or because the timer is no longer
 * scheduled. Releasing the outer object halts that task before Imp is cleaned up.
 */
package de.galberex.web_server;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.PbTimestamp;
import de.galberex.pb.jna.PbJnaTimestampUtils;
import de.galberex.pb.rc.PbRcBaseObject;
import de.galberex.pb.rc.PbRcBaseObjectMap;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.Task;
import de.galberex.task.Timer;
import de.galberex.trace.Trace;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;
import de.galberex.usr.UsrUser;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Public handle that owns one Imp. Each method takes this object's monitor, calls checkReleased so
 * use after release fails, and then delegates, so callers never touch Imp directly.
 */
public final class WebServerSession extends PbRcBaseObject {

	/**
	 * Object sort registered with the web server module and handed to the reference-counting base
	 * class.
	 */
	public static final PbRcObjectSort SORT;

	static {
		SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE,
				WebServerSession.class);
	}

	/**
	 * Overload for callers without a trace anchor; it passes an empty optional.
	 */
	public static WebServerSession newInstance(HttpSession httpSession,
			PbIntPositive timeout,
			WebServerSessionServiceFactoryMap serviceFactories) {

		return newInstance(httpSession, timeout, serviceFactories,
				PbOptional.empty());

	}

	/**
	 * Overload that wraps the given anchor factory as a present optional.
	 */
	public static WebServerSession newInstance(HttpSession httpSession,
			PbIntPositive timeout,
			WebServerSessionServiceFactoryMap serviceFactories,
			TraceAnchorFactory anchorFactory) {

		return newInstance(httpSession, timeout, serviceFactories,
				PbOptional.of(anchorFactory));

	}

	/**
	 * Every overload ends here. Building Imp also starts the session timer, so the expiry clock
	 * begins as soon as this returns.
	 */
	public static WebServerSession newInstance(HttpSession httpSession,
			PbIntPositive timeout,
			WebServerSessionServiceFactoryMap serviceFactories,
			PbOptional<TraceAnchorFactory> anchorFactory) {

		return new WebServerSession(httpSession, timeout, serviceFactories,
				anchorFactory);

	}

	/**
	 * Owned reference, dropped in onRelease after the task has been halted.
	 */
	private final Imp imp;

	private WebServerSession(HttpSession httpSession, PbIntPositive timeout,
			WebServerSessionServiceFactoryMap serviceFactories,
			PbOptional<TraceAnchorFactory> anchorFactory) {

		super(SORT);

		this.imp = Imp.newInstance(httpSession, timeout, serviceFactories,
				anchorFactory);

	}

	/**
	 * Links the session's trace stream to an anchor after construction, for example when none was
	 * passed to newInstance.
	 */
	public void completeAnchor(TraceAnchorFactory anchorFactory) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.completeAnchor(anchorFactory);

		}

	}

	public String getId() {

		String id;

		synchronized (this.isMonitor) {

			checkReleased();

			id = this.imp.getId();

		}

		return id;

	}

	/**
	 * Hands out the raw container session; calls made on it bypass this class's locking and state.
	 */
	@Deprecated
	public HttpSession getHttpSession() {

		HttpSession httpSession;

		synchronized (this.isMonitor) {

			checkReleased();

			httpSession = this.imp.getHttpSession();

		}

		return httpSession;

	}

	/**
	 * Reports false rather than throwing when the container session is already invalidated, as
	 * handled in Imp.isNew.
	 */
	public boolean isNew() {

		boolean isNewSession;

		synchronized (this.isMonitor) {

			checkReleased();

			isNewSession = this.imp.isNew();

		}

		return isNewSession;

	}

	/**
	 * Differs from service only in the lookup used: the map's get here, getRetainless there.
	 */
	public <T extends WebServerSessionService> PbOptional<T> getService(
			String name, Class<T> clazz) {

		PbOptional<T> result;

		synchronized (this.isMonitor) {

			checkReleased();

			result = this.imp.getService(name, clazz);

		}

		return result;

	}

	public <T extends WebServerSessionService> PbOptional<T> service(
			String name, Class<T> clazz) {

		PbOptional<T> result;

		synchronized (this.isMonitor) {

			checkReleased();

			result = this.imp.service(name, clazz);

		}

		return result;

	}

	/**
	 * The clazz argument is only null-checked and the stored value is cast without a check, so
	 * callers must ask with the type they stored.
	 */
	public <T> PbOptional<? extends T> getData(String name, Class<T> clazz) {

		PbOptional<? extends T> data;

		synchronized (this.isMonitor) {

			checkReleased();

			data = this.imp.getData(name, clazz);

		}

		return data;

	}

	/**
	 * Returns the value previously stored under the name, or empty. Storing null keeps a null
	 * mapping, which getData then reports as empty.
	 */
	public <T> PbOptional<? extends T> setData(String name, T value) {

		PbOptional<? extends T> previousValue;

		synchronized (this.isMonitor) {

			checkReleased();

			previousValue = this.imp.setData(name, value);

		}

		return previousValue;

	}

	/**
	 * Removes the entry and returns what was stored, or empty when the name was absent.
	 */
	public <T> PbOptional<? extends T> getAndRemoveData(String name,
			Class<T> clazz) {

		PbOptional<? extends T> data;

		synchronized (this.isMonitor) {

			checkReleased();

			data = this.imp.getAndRemoveData(name, clazz);

		}

		return data;

	}

	public void removeData(String name) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.removeData(name);

		}

	}

	/**
	 * Imp retains the user reference before returning it to the caller.
	 */
	public PbOptional<UsrUser> getUser() {

		PbOptional<UsrUser> usrUser;

		synchronized (this.isMonitor) {

			checkReleased();

			usrUser = this.imp.getUser();

		}

		return usrUser;

	}

	public void setUser(PbOptional<UsrUser> user) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.setUser(user);

		}

	}

	/**
	 * Sets the user only when none is present yet. It returns false and changes nothing if a user
	 * is already set.
	 */
	public boolean trySetUser(UsrUser user) {

		boolean userSet;

		synchronized (this.isMonitor) {

			checkReleased();

			userSet = this.imp.trySetUser(user);

		}

		return userSet;

	}

	/**
	 * The user-updated signal is replaced after every change, so a signalable registered here
	 * hears only the next change and must register again for later ones.
	 */
	public void addUserUpdatedSignalable(PbSignalable signalable) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.addUserUpdatedSignalable(signalable);

		}

	}

	public void removeUserUpdatedSignalable(PbSignalable signalable) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.removeUserUpdatedSignalable(signalable);

		}

	}

	/**
	 * Convenience form that wraps the user as a present optional.
	 */
	public void setUser(UsrUser user) {

		setUser(PbOptional.of(user));

	}

	/**
	 * Becomes true only after setInvalid asserts the invalid signal. Calling invalidate alone does
	 * not change it.
	 */
	public boolean isInvalid() {

		boolean invalid;

		synchronized (this.isMonitor) {

			checkReleased();

			invalid = this.imp.isInvalid();

		}

		return invalid;

	}

	/**
	 * Only requests invalidation. The container session is invalidated later, when the Imp task
	 * runs.
	 */
	public void invalidate() {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.invalidate();

		}

	}

	public void addInvalidSignalable(PbSignalable signalable) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.addInvalidSignalable(signalable);

		}

	}

	public void removeInvalidSignalable(PbSignalable signalable) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.removeInvalidSignalable(signalable);

		}

	}

	/**
	 * Timeout in minutes, used the next time the timer is scheduled.
	 */
	public PbIntPositive getTimeout() {

		PbIntPositive timeout;

		synchronized (this.isMonitor) {

			checkReleased();

			timeout = this.imp.getTimeout();

		}

		return timeout;

	}

	/**
	 * Does not reschedule the running timer. The new value applies from the next refresh.
	 */
	public void setTimeout(PbIntPositive timeout) {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.setTimeout(timeout);

		}

	}

	public void refresh() {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.refresh();

		}

	}

	/**
	 * True only once the task has found the timer unscheduled while no explicit invalidation was
	 * pending.
	 */
	public boolean isExpired() {

		boolean expired;

		synchronized (this.isMonitor) {

			checkReleased();

			expired = this.imp.isExpired();

		}

		return expired;

	}

	public PbTimestamp getExpirationTimestamp() {

		PbTimestamp timestamp;

		synchronized (this.isMonitor) {

			checkReleased();

			timestamp = this.imp.getExpirationTimestamp();

		}

		return timestamp;

	}

	/**
	 * Halting the task first keeps scheduled runs from executing while Imp's references are being
	 * dropped.
	 */
	@Override
	protected void onRelease() {

		this.imp.halt();

		PbRcReferences.cleanup(this.imp);

	}

	/**
	 * Package-private entry that marks the session invalid without touching the container session.
	 */
	void setInvalid() {

		synchronized (this.isMonitor) {

			checkReleased();

			this.imp.setInvalid();

		}

	}

	/**
	 * Holds all mutable session state, guarded by its own monitor, together with the task that
	 * performs container invalidation.
	 */
	static final class Imp extends PbRcBaseObject {

		public static final PbRcObjectSort SORT;

		static {
			SORT = PbRcObjectSort.newInstance(WebServerModule.INSTANCE,
					Imp.class);
		}

		/**
		 * start must follow the constructor because it hands this instance to the task as closure
		 * and schedules the timer.
		 */
		public static Imp newInstance(HttpSession httpSession,
				PbIntPositive timeout,
				WebServerSessionServiceFactoryMap serviceFactories,
				PbOptional<TraceAnchorFactory> anchorFactory) {

			Imp instance = new Imp(httpSession, timeout, serviceFactories,
					anchorFactory);

			instance.start();

			return instance;

		}

		/**
		 * Trace stream, tagged with the session id at the end of the constructor.
		 */
		private final TraceStream isTrs = Trace.newStream(WebServerSession.class);
		private final Task isTask = Task.newInstance(new TaskFunc());

		private final HttpSession fixSession;
		/**
		 * One service per factory entry, under the factory's key, built once at construction.
		 */
		private final WebServerSessionServiceMap fixServices;
		/**
		 * Session-local attributes kept here, separate from the HttpSession attributes.
		 */
		private final HashMap<String, Object> fixData = new HashMap<>();

		/**
		 * Timer created from the task. Its scheduled state is what run and refresh read as "not
		 * yet timed out".
		 */
		private final Timer intSessionTimer = this.isTask.newTimer();
		/**
		 * Ensures run calls invalidate on the container session at most once.
		 */
		private boolean intInvalidateExecuted;

		private final PbSignal extInvalidSignal = PbSignal.newInstance();
		/**
		 * Set by invalidate(). run reads it to choose explicit invalidation over the timeout path.
		 */
		private boolean extInvalidate;
		private boolean extExpired;

		private PbIntPositive extTimeoutMinutes;
		/**
		 * Holds a default timestamp until start sets the real expiry.
		 */
		private PbTimestamp extExpirationDateTime = PbTimestamp.getDefaultInstance();

		private PbOptional<UsrUser> extUser = PbOptional.empty();
		/**
		 * Replaced on each user change, so each instance is asserted at most once.
		 */
		private PbSignal extUserUpdatedSignal = PbSignal.newInstance();

		private Imp(HttpSession httpSession, PbIntPositive timeout,
				WebServerSessionServiceFactoryMap serviceFactories,
				PbOptional<TraceAnchorFactory> anchorFactory) {

			super(SORT);

			/* --- CHECK ARGUMENTS --- */

			PbArguments.checkNotNull(httpSession, "httpSession");
			PbArguments.checkNotNull(timeout, "timeout");
			PbArguments.checkNotNull(serviceFactories, "serviceFactories");
			// The optional itself must be non-null even when it is empty.
			PbArguments.checkNotNull(anchorFactory, "anchorFactory");

			/* --- TAKE SERVICE ANCHOR --- */

			if (anchorFactory.isPresent()) {

				anchorFactory.get().createAndComplete(this.isTrs);

			}

			/* --- INITIALIZE --- */

			this.fixSession = httpSession;

			this.extTimeoutMinutes = timeout;

			/* --- GENERATE SERVICES --- */

			WebServerSessionServiceMap.Builder builder = WebServerSessionServiceMap.Builder.newInstance();

			// The builder takes each new service. The finally drops this loop's own reference
			// whether or not put succeeds, leaving only what the builder holds.
			for (PbRcBaseObjectMap.Entry<String, WebServerSessionServiceFactory> entry : serviceFactories
					.entrySet()) {

				WebServerSessionServiceFactory serviceFactory = entry.value();

				WebServerSessionService service = serviceFactory.newSessionService();

				try {

					builder.put(entry.getKey(), service);

				} finally {

					PbRcReferences.cleanup(service);

				}

			}

			// Builds the immutable map and releases the builder in the same step.
			this.fixServices = builder.buildAndReleaseReference();

			/* --- INITIALIZE LOGGING ---- */

			this.isTrs.setProperty("id", httpSession.getId());

		}

		/**
		 * Validates before locking, so a null factory fails without taking the monitor.
		 */
		public void completeAnchor(TraceAnchorFactory anchorFactory) {

			PbArguments.checkNotNull(anchorFactory, "anchorFactory");

			synchronized (this.isMonitor) {

				checkReleased();

				anchorFactory.createAndComplete(this.isTrs);

			}

		}

		public String getId() {

			String id;

			synchronized (this.isMonitor) {

				checkReleased();

				id = this.fixSession.getId();

			}

			return id;

		}

		public HttpSession getHttpSession() {

			HttpSession httpSession;

			synchronized (this.isMonitor) {

				checkReleased();

				httpSession = this.fixSession;

			}

			return httpSession;

		}

		public boolean isNew() {

			synchronized (this.isMonitor) {

				checkReleased();

				// HttpSession.isNew throws IllegalStateException on an invalidated session. That
				// case is reported as not new.
				try {

					return this.fixSession.isNew();

				} catch (IllegalStateException e) {

					return false;

				}

			}

		}

		public <T extends WebServerSessionService> PbOptional<T> getService(
				String name, Class<T> clazz) {

			PbOptional<T> service;

			synchronized (this.isMonitor) {

				checkReleased();

				service = this.fixServices.get(name, clazz);

			}

			return service;

		}

		public <T extends WebServerSessionService> PbOptional<T> service(
				String name, Class<T> clazz) {

			PbOptional<T> service;

			synchronized (this.isMonitor) {

				checkReleased();

				service = this.fixServices.getRetainless(name, clazz);

			}

			return service;

		}

		public <T> PbOptional<? extends T> getData(String name, Class<T> clazz) {

			PbArguments.checkNotNull(name, "name");
			PbArguments.checkNotNull(clazz, "clazz");

			PbOptional<T> data;

			synchronized (this.isMonitor) {

				checkReleased();

				// Get value

				Object value = this.fixData.get(name);

				@SuppressWarnings("unchecked")
				T valueCasted = (T) value;

				data = PbOptional.ofNullable(valueCasted);

			}

			return data;

		}

		/**
		 * Unlike getData, the name is not null-checked; HashMap accepts a null key.
		 */
		public <T> PbOptional<? extends T> setData(String name, T value) {

			PbOptional<T> previousValue;

			synchronized (this.isMonitor) {

				checkReleased();

				// Set value, returning the previous one

				Object oldValue = this.fixData.put(name, value);

				@SuppressWarnings("unchecked")
				T oldValueCasted = (T) oldValue;

				previousValue = PbOptional.ofNullable(oldValueCasted);

			}

			return previousValue;

		}

		public <T> PbOptional<? extends T> getAndRemoveData(String name,
				Class<T> clazz) {

			PbArguments.checkNotNull(name, "name");
			PbArguments.checkNotNull(clazz, "clazz");

			PbOptional<T> value;

			synchronized (this.isMonitor) {

				checkReleased();

				// Remove value

				Object valueRemoved = this.fixData.remove(name);

				@SuppressWarnings("unchecked")
				T valueCasted = (T) valueRemoved;

				value = PbOptional.ofNullable(valueCasted);

			}

			return value;

		}

		public void removeData(String name) {

			PbArguments.checkNotNull(name, "name");

			synchronized (this.isMonitor) {

				checkReleased();

				this.fixData.remove(name);

			}

		}

		public PbOptional<UsrUser> getUser() {

			PbOptional<UsrUser> usrUser;

			synchronized (this.isMonitor) {

				checkReleased();

				usrUser = PbRcReferences.retain(this.extUser);

			}

			return usrUser;

		}

		/**
		 * An equal optional returns early without signalling. For example, setting the same user
		 * twice fires listeners only once.
		 */
		public void setUser(PbOptional<UsrUser> user) {

			synchronized (this.isMonitor) {

				checkReleased();

				if (this.extUser.equals(user)) {

					return;

				}

				// copy releases the old holder and yields the new one as the current user.
				this.extUser = PbRcReferences.copy(this.extUser, user);

				// Listeners on the current signal are notified; the fresh signal that replaces it
				// starts with no listeners.
				this.extUserUpdatedSignal.setAsserted();

				this.extUserUpdatedSignal = PbSignal.newInstance();

			}

		}

		/**
		 * Returns true after installing the user and firing the update signal exactly as setUser
		 * does.
		 */
		public boolean trySetUser(UsrUser user) {

			synchronized (this.isMonitor) {

				checkReleased();

				if (this.extUser.isPresent()) {

					return false;

				}

				this.extUser = PbRcReferences.copy(this.extUser, user);

				this.extUserUpdatedSignal.setAsserted();

				this.extUserUpdatedSignal = PbSignal.newInstance();

				return true;

			}

		}

		public void addUserUpdatedSignalable(PbSignalable signalable) {

			synchronized (this.isMonitor) {

				checkReleased();

				this.extUserUpdatedSignal.addSignalable(signalable);

			}

		}

		public void removeUserUpdatedSignalable(PbSignalable signalable) {

			synchronized (this.isMonitor) {

				checkReleased();

				this.extUserUpdatedSignal.removeSignalable(signalable);

			}

		}

		public boolean isInvalid() {

			boolean invalid;

			synchronized (this.isMonitor) {

				checkReleased();

				invalid = this.extInvalidSignal.isAsserted();

			}

			return invalid;

		}

		/**
		 * Only the first call sets the flag and schedules the task; later calls return early, so
		 * repeated requests schedule nothing more.
		 */
		public void invalidate() {

			synchronized (this.isMonitor) {

				checkReleased();

				if (this.extInvalidate) {

					return;

				}

				this.extInvalidate = true;

				this.isTask.schedule();

			}

		}

		public void addInvalidSignalable(PbSignalable signalable) {

			synchronized (this.isMonitor) {

				checkReleased();

				this.extInvalidSignal.addSignalable(signalable);

			}

		}

		public void removeInvalidSignalable(PbSignalable signalable) {

			synchronized (this.isMonitor) {

				checkReleased();

				this.extInvalidSignal.removeSignalable(signalable);

			}

		}

		public PbIntPositive getTimeout() {

			PbIntPositive timeoutMinutes;

			synchronized (this.isMonitor) {

				checkReleased();

				timeoutMinutes = this.extTimeoutMinutes;

			}

			return timeoutMinutes;

		}

		public void setTimeout(PbIntPositive timeout) {

			synchronized (this.isMonitor) {

				checkReleased();

				this.extTimeoutMinutes = timeout;
				
			}

		}

		/**
		 * An unscheduled timer means it already fired or setInvalid cancelled it. Refresh is then
		 * refused and logged, so an expired session cannot be revived.
		 */
		public void refresh() {

			String trsMethod = "refresh";

			synchronized (this.isMonitor) {

				/* --- CHECK --- */

				checkReleased();
				
				if (!this.intSessionTimer.isScheduled()) {

					this.isTrs.appendFmt(getClass(), trsMethod, "Refreshing session denied. Session already expired. ID: %s", this.fixSession.getId());

					return;

				}

				/* --- REFRESH --- */
				
				this.intSessionTimer.schedule(this.extTimeoutMinutes.intValue(), TimeUnit.MINUTES);
				
				PbOptional<PbTimestamp> scheduledTimestamp = this.intSessionTimer.getScheduledTimestamp();
				
				// When the timer reports no scheduled time, the current time is recorded as the
				// expiry instead.
				if (scheduledTimestamp.isPresent()) {
					
					this.extExpirationDateTime = scheduledTimestamp.get();
					
				}
				else {
					
					this.extExpirationDateTime = PbJnaTimestampUtils.newTimestampNow();
					
				}

				this.isTrs.appendFmt(getClass(), trsMethod, "Refreshing session. ID: %s, New Timeout: %s", this.fixSession.getId(), this.extExpirationDateTime);
				
			}

		}

		public boolean isExpired() {

			boolean expired;

			synchronized (this.isMonitor) {

				checkReleased();

				expired = this.extExpired;

			}

			return expired;

		}

		public PbTimestamp getExpirationTimestamp() {

			PbTimestamp timestamp;

			synchronized (this.isMonitor) {

				checkReleased();

				timestamp = this.extExpirationDateTime;

			}

			return timestamp;

		}

		/**
		 * Stops the task so no further run executes; called by the outer class before release.
		 */
		public void halt() {

			String trsMethod = "halt";

			synchronized (this.isMonitor) {

				checkReleased();

				this.isTask.halt();

				this.isTrs.append(getClass(), trsMethod, "Task halt.");

			}

		}

		/**
		 * Releases services, timer, user and trace stream. The task is not cleaned here because
		 * the outer class halts it beforehand.
		 */
		@Override
		protected void onRelease() {

			String trsMethod = "onRelease";

			synchronized (this.isMonitor) {

				this.isTrs.append(getClass(), trsMethod, "Release");

				PbRcReferences.cleanup(this.fixServices);

				PbRcReferences.cleanup(this.intSessionTimer);

				PbRcReferences.cleanup(this.extUser);

				PbRcReferences.cleanup(this.isTrs);

			}

		}

		/**
		 * Asserts the invalid signal and cancels the timer. Afterwards run returns immediately and
		 * refresh is refused.
		 */
		void setInvalid() {

			String trsMethod = "setInvalid";

			synchronized (this.isMonitor) {

				checkReleased();

				this.extInvalidSignal.setAsserted();

				this.intSessionTimer.unschedule();

				this.isTrs.appendFmt(getClass(), trsMethod, "Session invalidated. ID: %s", this.fixSession.getId());

			}

		}

		/**
		 * Schedules the first expiry and records it, using the same fallback to the current time
		 * as refresh.
		 */
		private void start() {

			String trsMethod = "start";

			/* --- INITIALIZE TASK --- */

			this.isTask.setClosure(this);

			/* --- INITIALIZE SESSION TIMER --- */

			this.intSessionTimer.schedule(this.extTimeoutMinutes.intValue(), TimeUnit.MINUTES);
			
			PbOptional<PbTimestamp> scheduledTimestamp = this.intSessionTimer.getScheduledTimestamp();
			
			if (scheduledTimestamp.isPresent()) {
				
				this.extExpirationDateTime= scheduledTimestamp.get();
				
			}
			else {
				
				this.extExpirationDateTime = PbJnaTimestampUtils.newTimestampNow();
				
			}
			
			this.isTrs.appendFmt(getClass(), trsMethod, "Initialize session timeout. ID: %s, New Timeout: %s", this.fixSession.getId(), this.extExpirationDateTime);

		}

		/**
		 * Decides under the monitor whether the container session must be invalidated, then acts
		 * outside it.
		 */
		private final class TaskFunc implements Task.TaskFunction {

			@Override
			public void run(Task task) {

				String trsMethod = "run";

				HttpSession sessionToInvalidate = null;

				synchronized (Imp.this.isMonitor) {

					checkReleased();

					// Order matters: an already invalid or already handled session does nothing,
					// and an explicit request takes priority over the timeout check.
					if ((extInvalidSignal.isAsserted()) || (intInvalidateExecuted)) {

						return;

					}

					else if (extInvalidate) {

						isTrs.appendFmt(getClass(), trsMethod, "Session invalidation explicitly requested. ID: %s", fixSession.getId());

						sessionToInvalidate = fixSession;
						intInvalidateExecuted = true;

					}

					else if (!intSessionTimer.isScheduled()) {

						// The timer is no longer scheduled, which is read as a timeout, so the
						// session is also marked expired.
						isTrs.appendFmt(getClass(), trsMethod, "Session timeout detected. Session will be invalidated. ID: %s", fixSession.getId());

						extExpired = true;
						sessionToInvalidate = fixSession;
						intInvalidateExecuted = true;

					}

				}

				// Invalidate outside the lock
				if (sessionToInvalidate != null) {

					// Container listeners run during HttpSession.invalidate. Calling it after
					// leaving the block avoids holding Imp's monitor while they run.
					sessionToInvalidate.invalidate();

				}

			}

		}

	}

}
