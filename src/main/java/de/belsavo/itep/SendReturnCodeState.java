/*
 * Snapshots the interaction type, verdict, fail behavior and minor error level from ItepVariables
 * when a return code is queued, keeping them readable through the getters until dequeue clears the
 * flag and the saved verdict and error settings.
 */
package de.belsavo.itep;

/**
 * Data container for the variable values saved when a return code is queued.
 */
public class SendReturnCodeState {
	private transient boolean sendReturnCodeQueued;
    private transient String interactionType = "";
    private transient String verdict = "";
    private transient String oldFailBehavior = "";
    private transient String oldMinorErrorLevel = "";

    public SendReturnCodeState() {
        this.sendReturnCodeQueued = false;
    }
    
	public boolean isQueued() {
        return this.sendReturnCodeQueued;
    }

    /**
     * Each call overwrites any earlier snapshot with the values getValue returns at that moment.
     */
    public void queue(ItepVariables variables) {
    	this.sendReturnCodeQueued = true;
    	this.interactionType = variables.getValue(ItepStringConstants.VAR_INTERACTION_TYPE);
    	this.verdict = variables.getValue(ItepStringConstants.VAR_VERDICT);
    	this.oldFailBehavior = variables.getValue(ItepStringConstants.VAR_FAIL_BEHAVIOR);
    	this.oldMinorErrorLevel = variables.getValue(ItepStringConstants.VAR_MINOR_ERROR_LEVEL);
    }

    public String getFB() {
        return this.oldFailBehavior;
    }

    public String getMEL() {
        return this.oldMinorErrorLevel;
    }

    public String getVerdict() {
        return this.verdict;
    }

    /**
     * Blank strings stand for cleared values, so the getters return empty text after this call.
     */
    public void dequeue() {
        this.sendReturnCodeQueued = false;
        this.verdict = "";
        this.oldFailBehavior = "";
        this.oldMinorErrorLevel = "";
    }

	public boolean isFlowInteraction() {
		// Constant-first equals yields false instead of throwing when interactionType is null.
		return "F".equals(interactionType);
	}
	
	public boolean isCheckInteraction() {
		return "C".equals(interactionType);
	}
}
