package unnamed;

public final class StateAction {

    public final byte type;

    private Constants target;

    public StateAction(Constants target, byte type) {
        this.target = target;
        this.type = type;
    }

    public final void perform() {

        // A null target makes every action type do nothing.
        if (target == null)
            return;

        // Type 3 and unknown types do nothing; types 1, 2 and 4 call execute, refresh with 0, and
        // back.
        switch (type) {
            case 1:
                target.execute();
                return;
            case 2:
                target.refresh((byte) 0);
                return;
            case 3:
                return;
            case 4:
                target.back();
                break;
            default:
        }
    }
}
