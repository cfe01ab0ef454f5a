package beldetia.license;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A thread that carries the class names on its creator's call stack, so that a license check
 * inside it sees the environment of the code that started it.
 */
public class LicenseThread extends Thread {

    private final Set<String> callStackSet = new HashSet<>();

    /**
     * @param target the runnable to run
     */
    public LicenseThread(Runnable target) {
        super(target);
        StackWalker.getInstance().forEach(frame -> callStackSet.add(frame.getClassName()));
        if (Thread.currentThread() instanceof LicenseThread creator) {
            callStackSet.addAll(creator.getCallStackSet());
        }
    }

    /**
     * @return the class names on the creator's call stack, and those its creator carried
     */
    public Set<String> getCallStackSet() {
        return Collections.unmodifiableSet(callStackSet);
    }
}
