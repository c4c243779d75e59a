package kd.mpscmm.msplan.mservice.mrp.api;

/**
 * Contract for the BOM loop check of child and alternative child materials.
 */
public interface IMRPBOMCheckService {

    /**
     * Takes the BOM data as JSON text and returns the check result as JSON text.
     */
    String bomCyclicCheck(String bomJson);
}
