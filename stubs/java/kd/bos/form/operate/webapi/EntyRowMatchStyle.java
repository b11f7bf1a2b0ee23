package kd.bos.form.operate.webapi;

// Stand-in for the host platform (not its real code): how data rows find the entry rows they fill.
public enum EntyRowMatchStyle {
    PrimaryKey, Postion
}
