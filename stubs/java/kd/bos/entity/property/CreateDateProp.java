package kd.bos.entity.property;

import java.util.Date;

// Stand-in for the host platform (not its real code): a create-date field; its default is now.
public class CreateDateProp extends DateTimeProp {
    @Override
    public Object getDefValue() {
        return new Date();
    }
}
