package unnamed;

public final class StateAction {

    public final byte type;

    private FileManager target;

    public StateAction(FileManager target, byte type) {
        this.target = target;
        this.type = type;
    }

    public final void perform() {

        // A null target makes every action type do nothing.
        if (target == null)
            return;

        // Type 3 and unknown types do nothing; types 1, 2 and 4 reload the roots, open the focused
        // entry, and reload the current folder.
        switch (type) {
            case 1:
                target.reloadRoot();
                return;
            case 2:
                target.openEntry((byte) 0);
                return;
            case 3:
                return;
            case 4:
                target.reloadCurrent();
                break;
            default:
        }
    }
}
