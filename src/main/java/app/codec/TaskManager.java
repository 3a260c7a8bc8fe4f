package app.codec;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/**
 * Менеджер очереди задач. Содержит шаблоны для непосредственно задач, а также медиатор.
 * Исполнение заданий осуществляется в последовательном режиме.
 */
public final class TaskManager {
    /**
     * Terminal states end a task; a composite counts a child as done only in one of them.
     */
    public enum TaskState {
        // Начальное состояние
        Created(false),
        // Находится в очереди
        Queued(false),
        // Состояние задачи в случае успеха (не вызвано исключение, задача не прервана)
        Succeeded(true),
        // Ошибка при исполнении (в том числе исключение)
        Failed(true),
        // Прервана внешним сигналом
        Cancelled(true);

        // Терминальное состояние - в таком состоянии находится задача после завершения
        // исполнения. Признак используется в составных классах.
        public final boolean terminal;

        TaskState(boolean terminal) {
            this.terminal = terminal;
        }
    }

    /**
     * Интерфейс слушателя события изменения состояния задания.
     */
    public interface StateListener {
        /**
         * Вызывается при изменении состояния задания.
         * @param state Текущее состояние задачи
         * @param e Исключение, если есть (иначе - null)
         */
        void onStateChanged(TaskState state, Exception e);
    }

    /**
     * Абстрактный класс задачи. Экземпляры классов - наследников используются для постановки
     * задания в очередь исполнения. Некоторые действия производятся в главном потоке (см. соотв.
     * методы), некоторые в дочернем (runInBackground).
     */
    public static abstract class Task implements Runnable {
        private final StateListener listener;    // Слушатель изменения состояния
        private TaskState state;                 // Состояние
        private boolean cancelled;               // Был ли вызван сигнал cancel()
        /**
         * Volatile: doInBackground reads it on the worker thread, while setError runs from
         * main-thread callbacks.
         */
        private volatile Exception error;        // Ошибка при исполнении задачи
        private final CompositeTask parent;      // Родительская задача
        private long delay;

        /**
         * @param parent Родительская составная задача (может быть null)
         * @param listener Слушатель событий (может быть null)
         */
        public Task(CompositeTask parent, StateListener listener) {
            this.parent = parent;
            this.listener = listener;
            state = TaskState.Created;
        }

        /**
         * Признак того, что задача не помещается в очередь исполнения (составная задача)
         */
        boolean isDeferred() {
            return false;
        }

        public Task setDelay(long delay) {
            checkThread();
            this.delay = delay;
            return this;
        }

        /**
         * Внутренний метод - добавляет задачу в магистральную или дочернюю очередь
         */
        @Override
        public void run() {
            // A first run with a delay only posts the task to the handler. The delay is cleared so
            // that the posted run enqueues the task instead of posting it again.
            if (delay > 0) {
                scheduleSelf(delay);
                delay = 0;
            }
            else if (parent == null) {
                getInstance().enqueue(this);
            } else {
                parent.enqueueChild(this);
            }
        }

        private void scheduleSelf(long delay) {
            if (parent == null) {
                getInstance().scheduleDelayed(this, delay);
            } else {
                parent.scheduleChild(this, delay);
            }
        }

        /**
         * Сигнал об отмене. Вызов данного метода приведёт к переводу исполнения задачи в
         * состояние Cancelled.
         */
        public void cancel() {
            // A child goes through its parent so that it also leaves the parent's child set.
            if (parent == null) {
                getInstance().cancel(this);
            } else {
                parent.removeChild(this);
            }
        }

        /**
         * Возвращает текущее состояние задачи
         */
        public TaskState getState() {
            checkThread();
            return state;
        }

        /**
         * Задаёт новое состояние задачи.
         * @param state Состояние задачи
         */
        protected void setState(TaskState state) {
            checkThread();
            // Setting the same state again notifies nobody, so listeners see each change once.
            // Order: own hook, then listener, then parent.
            if (this.state == state) {
                return;
            }

            this.state = state;
            onStateChanged();

            if (listener != null) {
                listener.onStateChanged(this.state, error);
            }
            if (parent != null) {
                parent.onChildStateChanged(this);
            }
        }

        /**
         * Задаёт состояние ошибки.
         */
        protected final void setError(Exception e) {
            error = e;
        }

        /**
         * Возвращает текущую ошибку, вызвавшую прекращение исполнения запроса (если таковая имеется).
         */
        public Exception getError() {
            return error;
        }

        /**
         * Признак успешного завершения задачи
         */
        public boolean isSucceeded() {
            checkThread();
            return state == TaskState.Succeeded;
        }

        /**
         * Выполняется сразу после установки нового состояния.
         */
        protected void onStateChanged() { }

        /**
         * Опциональный метод, исполняемый непосредственно перед задачей в главном потоке.
         */
        protected void onBeforeExecute() { }

        /**
         * Основной метод, исполняемый в дочернем потоке.
         */
        protected void runInBackground() { }

        /**
         * Опциональный метод, исполняемый непосредственно после задачи в главном потоке.
         */
        protected void onAfterExecute() { }
    }

    /**
     * Составная задача: объединяет дочерние задачи и завершается после их завершения.
     */
    public static class CompositeTask extends Task {
        private final Set<Task> children = new HashSet<>();

        public CompositeTask(CompositeTask parent) {
            super(parent, null);
        }

        public CompositeTask(CompositeTask parent, StateListener listener) {
            super(parent, listener);
        }

        public CompositeTask(StateListener listener) {
            super(null, listener);
        }

        @Override
        boolean isDeferred() {
            // A composite never runs in a TaskRunner; enqueue keeps it in the deferred set, and it
            // ends only through its children's states.
            return true;
        }

        private void scheduleChild(Task task, long delay) {
            // Once the composite has ended, new children are dropped. Before it is Queued, a child
            // is only recorded, and setState enqueues it when the composite becomes Queued.
            if (getState().terminal) {
                return;
            }

            children.add(task);
            if (getState() == TaskState.Queued) {
                getInstance().scheduleDelayed(task, delay);
            }
        }

        /**
         * Вызывается при удалении дочерней задачи из очереди.
         * @param task Неисполняемая задача
         */
        private void removeChild(Task task) {
            children.remove(task);
            getInstance().cancel(task);
        }

        /**
         * Вызывается при изменении состояния дочерней задачи.
         * @param task Дочерняя задача, изменившая состояние
         */
        protected void runChild(Task task) {
            throw new NullPointerException();
        }

        /**
         * Метод установки состояния исполнения задачи.
         * @param state Состояние задачи
         */
        @Override
        protected void setState(TaskState state) {
            // Removed before listeners are told, so findTask no longer returns a finished
            // composite.
            if (state.terminal) {
                getInstance().deferred.remove(this);
            }
            boolean queuing = state == TaskState.Queued && getState() != TaskState.Queued;
            super.setState(state);
            // Children run before the composite was queued were only recorded; they start now.
            if (queuing) {
                for (Task task : children.toArray(new Task[0])) {
                    getInstance().enqueue(task);
                }
            }
        }

        /**
         * Обработчик состояний дочерних задач. Используется для реализации иерархии задач.
         * Задача завершается положительным образом лишь после завершения всех дочерних
         * задач без ошибок.
         * @param task Дочерняя задача, изменившая состояние
         */
        private void onChildStateChanged(Task task) {
            // A finished child leaves the set first, so the empty checks below see whether it was
            // the last one.
            if (task.state.terminal) {
                children.remove(task);
            }

            Exception exception = null;

            try {
                // An exception from a subclass's runChild fails the composite like a failed child.
                runChild(task);

                // Non-terminal changes such as Queued need no action here.
                switch (task.getState()) {
                    // Задача перешла в терминальное состояние Succeeded. Если очередь дочерних
                    // заданий пуста, завершаем текущую задачу.
                    case Succeeded:
                        // Success of the last child ends the composite, as Failed if an earlier
                        // child left an error.
                        if (!children.isEmpty()) {
                            break;
                        }
                        setState(getError() == null ? TaskState.Succeeded : TaskState.Failed);
                        break;
                    // Ошибка. Ожидаются задачи в очереди?
                    case Failed:
                        // Siblings are cancelled. Their Cancelled reports reach the branch below,
                        // which fails the composite once the last one ends, since the error is now
                        // set.
                        if (task.getError() != null) {
                            setError(task.getError());
                        }
                        if (children.isEmpty()) {
                            setState(TaskState.Failed);
                        } else {
                            cancelChildren();
                        }
                        break;
                    // При отмене дочерней задачи завершаем текущую, если дочерних задач не осталось
                    case Cancelled:
                        if (children.isEmpty()) {
                            setState(getError() == null ? TaskState.Cancelled : TaskState.Failed);
                        }
                        break;
                }
            } catch (Exception e) {
                exception = e;
            }

            // Перехватываем исключения и отменяем остальные задачи в группе, установив состояние
            // Failed в текущей.
            if (exception != null) {
                setError(exception);
                if (children.isEmpty()) {
                    setState(TaskState.Failed);
                } else {
                    cancelChildren();
                }
            }
        }

        /**
         * Внутренний метод, запускающий добавление дочерней задачи
         */
        private void enqueueChild(Task task) {
            if (getState().terminal) {
                return;
            }

            children.add(task);
            if (getState() == TaskState.Queued) {
                getInstance().enqueue(task);
            }
        }

        /**
         * Внутренний метод - отмена всех дочерних задач.
         */
        private void cancelChildren() {
            // Copied to an array because cancelling a child removes it from children while the
            // loop runs.
            Task[] snapshot = new Task[children.size()];
            children.toArray(snapshot);
            for (Task task : snapshot) {
                task.cancel();
            }
        }

        @Override
        public void cancel() {
            checkThread();
            // Children go first: the last child's Cancelled report already ends the composite, and
            // super.cancel then only marks it cancelled. With no children, super.cancel sets
            // Cancelled.
            cancelChildren();
            super.cancel();
        }
    }

    /**
     * Класс асинхронного задания, непосредственно исполняющийся в AsyncTask.
     */
    private static class TaskRunner extends AsyncTask<Void, Void, Void> {
        private final Task task;

        /**
         * Конструктор. Выполняет запуск AsyncTask.
         * @param task Выполняемая задача
         */
        TaskRunner(Task task) {
            this.task = task;
            // Starts at once; the serial executor runs one background body at a time.
            executeOnExecutor(SERIAL_EXECUTOR);
        }

        /**
         * Метод, исполняемый в дочернем потоке. Если ошибка отсутствует, вызывает
         * соответствующий метод задания.
         * @param v вспомогательные параметры
         * @return Не используется
         */
        @Override
        protected final Void doInBackground(Void... v) {
            // An error from onBeforeExecute skips the background work, and the task then ends as
            // Failed, as it does when the background work throws.
            if (task.error == null) {
                try {
                    task.runInBackground();
                } catch (Exception e) {
                    e.printStackTrace();
                    task.setError(e);
                }
            }

            return null;
        }

        /**
         * Метод главного процесса - вызывается после дочернего
         * @param v Не используется
         */
        @Override
        protected final void onPostExecute(Void v) {
            super.onPostExecute(v);
            // current is cleared before the state change, so a listener that enqueues again, even
            // this task, is not refused and can start it.
            getInstance().current = null;
            try {
                task.onAfterExecute();
            } catch (Exception e) {
                e.printStackTrace();
                task.setError(e);
            }
            // The cancelled flag wins over an error. If cancel already set Cancelled, this call
            // changes nothing.
            task.setState(task.cancelled ? TaskState.Cancelled : task.getError() == null ? TaskState.Succeeded : TaskState.Failed);
            getInstance().startNext();
        }

        /**
         * Метод отмены, определённый в AsyncTask - вызывается при использовании cancel.
         */
        @Override
        protected final void onCancelled() {
            super.onCancelled();
            getInstance().current = null;
            task.setState(TaskState.Cancelled);
            getInstance().startNext();
        }

        /**
         * Метод предварительного исполнения в основной нити.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // AsyncTask calls onPreExecute on the calling thread inside executeOnExecutor, so
            // current is set before the constructor returns.
            getInstance().current = this;
            try {
                task.onBeforeExecute();
            } catch (Exception e) {
                e.printStackTrace();
                task.setError(e);
            }
        }
    }

    // Обработчик
    private final Handler handler = new Handler();
    // Исполняемое в настоящий момент задание (если таковое есть)
    private TaskRunner current;
    // Набор задач, расположенных в отложенной очереди
    private final Set<Task> delayed = new HashSet<>();
    // Очередь заданий
    private final Queue<Task> queue = new ArrayDeque<>();
    // Набор составных задач, не помещённых в очередь
    private final Set<Task> deferred = new HashSet<>();

    /**
     * Класс с единственным экземпляром класса
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call. Its no-argument Handler binds to that thread's
         * Looper, so that call must come from a thread that has one, normally the main thread.
         */
        private static final TaskManager INSTANCE = new TaskManager();
    }

    private TaskManager() { }

    /**
     * Возвращает единственный экземпляр класса
     * @return Экземпляр менеджера очереди
     */
    public static TaskManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Контрольная точка для проверки исполнения кода в основной нити; проверка не выполняется.
     */
    private static void checkThread() {
    }

    /**
     * Внутренний метод, заносящий задачу в очередь задач.
     * @param task Ставимая в очередь задача
     */
    private void enqueue(Task task) {
        // A cancelled task never runs again: the flag is not cleared, and a delayed run that fires
        // later ends here.
        if (task.cancelled) {
            return;
        }

        // A delayed task arrives here through its handler run while still in delayed; it must
        // leave that set first, or ensureNotQueued would refuse it.
        delayed.remove(task);
        ensureNotQueued(task);

        if (task.isDeferred()) {
            deferred.add(task);
        } else {
            queue.add(task);
        }

        // The error is cleared so a repeated run starts clean.
        task.error = null;
        task.setState(TaskState.Queued);

        // Если в очереди только эта задача и ничего не исполняется, запускаем её
        if (queue.size() == 1 && current == null) {
            // Otherwise the running task's onPostExecute starts the next one. Deferred tasks never
            // enter queue and start nothing.
            startNext();
        }
    }

    /**
     * Внутренний метод, запускающий первое задание.
     */
    private void startNext() {
        checkThread();
        if (current == null && !queue.isEmpty()) {
            Task task = queue.poll();
            if (task != null) {
                new TaskRunner(task);
            }
        }
    }

    /**
     * Внутренний метод, помещающий задачу в отложенную очередь
     * @param task Задача
     */
    private void scheduleDelayed(Task task, long delay) {
        if (task.cancelled) {
            return;
        }
        ensureNotQueued(task);
        // When the delay passes, the handler calls run(), which enqueues the task since its delay
        // is already 0.
        handler.postDelayed(task, delay);
        delayed.add(task);
    }

    /**
     * Внутренний метод - контроль наличия заданий.
     * @param task Задача
     */
    private void ensureNotQueued(Task task) {
        if (delayed.contains(task) || queue.contains(task) || current != null && current.task == task) {
            throw new IllegalStateException("The task is already in queue");
        }
    }

    /**
     * Внутренний метод, отменяющий задание.
     * @param task Задача, которую нужно отменить
     */
    private void cancel(Task task) {
        checkThread();

        // A repeated cancel does nothing.
        if (task.cancelled) {
            return;
        }
        task.cancelled = true;

        queue.remove(task);
        delayed.remove(task);
        deferred.remove(task);
        // A task that has already ended keeps its Succeeded or Failed state.
        if (!task.getState().terminal) {
            task.setState(TaskState.Cancelled);
        }
    }

    /**
     * Ищет определённую задачу в очереди.
     * @param cls Класс для поиска
     * @param <T> Класс задания-наследника от Task
     * @return Задание (если таковое присутствует в очереди). Может еще не исполняться.
     */
    public <T extends Task> T findTask(final Class<T> cls) {
        checkThread();

        // Search order: the running task and its parents, then composites, the queue and delayed
        // tasks. Only exact class matches count, not subclasses.
        if (current != null) {
            for (Task task = current.task; task != null; task = task.parent) {
                if (task.getClass() == cls) {
                    //noinspection unchecked
                    return (T)task;
                }
            }
        }

        for (Task task : deferred) {
            if (task.getClass() == cls) {
                //noinspection unchecked
                return (T) task;
            }
        }

        for (Task task : queue) {
            if (task.getClass() == cls) {
                //noinspection unchecked
                return (T)task;
            }
        }

        if (!delayed.isEmpty()) {
            final Task[] snapshot = new Task[delayed.size()];
            delayed.toArray(snapshot);
            for (Task task : snapshot) {
                if (task.getClass() == cls) {
                    //noinspection unchecked
                    return (T)task;
                }
            }
        }

        return null;
    }

}
