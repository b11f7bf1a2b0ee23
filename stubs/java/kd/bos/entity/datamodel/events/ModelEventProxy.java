package kd.bos.entity.datamodel.events;

// Stand-in for the host platform (not its real code): fires the import events to the form plug-ins; none are loaded, so nothing cancels.
public class ModelEventProxy {
    public void fireInitImportData(InitImportDataEventArgs e) {
    }

    public void fireBeforeImportData(BeforeImportDataEventArgs e) {
    }

    public void fireAfterImportData(ImportDataEventArgs e) {
    }
}
