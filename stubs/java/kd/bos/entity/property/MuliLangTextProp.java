package kd.bos.entity.property;

// Stand-in for the host platform (not its real code): a multilingual text field.
public class MuliLangTextProp extends TextProp {
}
