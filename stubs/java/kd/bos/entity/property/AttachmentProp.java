package kd.bos.entity.property;

// Stand-in for the host platform (not its real code): an attachment field; it holds the list it is given.
public class AttachmentProp extends FieldProp {
}
