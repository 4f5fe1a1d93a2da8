/*
 * Named numeric result codes whose value is read through number. By sign, zero is OK, positive
 * values are W codes and negative values are E codes, plus separate C truth values. The numbers
 * are not unique: ITEP_OK and ITEP_C_FALSE are both 0, and ITEP_E_TYPE and ITEP_C_UNDEF are both
 * -1. A number therefore does not identify one constant, so compare constants where that
 * difference matters. Some values in the range, such as -15 and 1, are unassigned.
 */
package de.belsavo.itep;

public enum ItepConstant {ITEP_OK(0),
    ITEP_W_HAVERET(2),
    ITEP_W_UNEXPECTED(3),
    ITEP_W_TRUNCATED(4),
    ITEP_W_FALSECONTEXT(7),
    ITEP_W_RUNBEHAVIORNOTSET(8),
    ITEP_W_NOOPENIA(9),
    ITEP_W_ALREADYPARALLELEXECUTION(10),
    ITEP_W_MANDATORYCBR(11),
    ITEP_W_EMPTYEQCLASS(12),
    ITEP_W_EXISTS(13),
    ITEP_W_OVERWRITTEN(14),
    ITEP_W_WORKSPACE(15),

    ITEP_E_TYPE(-1),
    ITEP_E_NOIAEXECUTED(-2),
    ITEP_E_NOTINIT(-3),
    ITEP_E_CONDITIONS(-4),
    ITEP_E_NOTESTFILE(-5),
    ITEP_E_NOSCENPARAMS(-6),
    ITEP_E_NOPARAMSPATH(-7),
    ITEP_E_NOIAPARAMS(-8),
    ITEP_E_NOLOGFILE(-9),
    ITEP_E_END(-10),
    ITEP_E_AMBIGUOUS(-11),
    ITEP_E_SETTINGS(-12),
    ITEP_E_READONLY(-13),
    ITEP_E_NOTFOUND(-14),
    ITEP_E_CONVERSION(-16),
    ITEP_E_ENCUNKNOWN(-17),
    ITEP_E_INTCONV(-18),
    ITEP_E_UNEXPECTED(-19),
    ITEP_E_ALREADYINIT(-20),
    ITEP_E_NULLPOINTER(-21),
    ITEP_E_FALSECONTEXT(-22),
    ITEP_E_NOPARALLELEXECUTION(-23),
    ITEP_E_OUTOFSCOPE(-24),
    ITEP_E_RETEXPECTED(-25),
    ITEP_E_OUTOFBOUNDS(-26),
    ITEP_E_COMMON(-30),
    ITEP_E_FILE(-31),
    ITEP_E_PARSER(-32),
    ITEP_E_NOTSUPPORTED(-33),
    ITEP_E_EXISTS(-34),
    ITEP_E_STUB(-99),

    ITEP_VERSION_MISMATCH(-1000),

    ITEP_C_FALSE(0),
    ITEP_C_TRUE(1),
    ITEP_C_UNDEF(-1);


    public final int number;

    ItepConstant(int num) {
        this.number = num;
    }
}
