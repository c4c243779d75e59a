// Stand-in for the host platform's form metadata diff: removing a control breaks compatibility.
package kd.bos.service.metadata;

public class FormMetadataDiff extends AbstractMetadataDiff {
    @Override
    protected boolean isCompatible(String action, String itemType, String attr) {
        return !"Remove".equals(action);
    }
}
