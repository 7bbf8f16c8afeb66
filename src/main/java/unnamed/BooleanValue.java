package unnamed;

public class BooleanValue implements Payload {
    public boolean flag;

    public BooleanValue(boolean flag) {
        this.flag = flag;
    }
}
