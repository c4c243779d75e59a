/* Stand-in for the host platform's DateProp. */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
