// Stand-in for the host platform's FormMetadata: a form's design metadata, its controls as items.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
}
