package billing;

/**
 * Stand-in for the carrier's billing service, which can't be reached from here. It answers
 * unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class Billing {

    private static boolean paid;

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Asks for one payment; true when it is paid.
     */
    public static boolean pay() {
        return paid;
    }
}
