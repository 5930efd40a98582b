/*
 * Holds one device value read over Modbus, a validity flag and a staged write request.
 */
package certa.mio.tool;

import certa.modbus.client.ModbusClient;

class Register {
    private boolean good = false;
    private int value;

    protected boolean needWrite;
    protected int valueToWrite;
    
    public boolean isGood() {
        return good;
    }

    public int getValue() {
        return value;
    }

    public boolean isWriting() {
        return needWrite;
    }

    public int writingValue() {
        return valueToWrite;
    }

    /**
     * Only stages the request; value and good keep their last read state until updateValue runs.
     */
    public void writeValue(int value) {
        needWrite = true;
        valueToWrite = value;
    }

    /**
     * A failed request clears good but keeps the previous value. A function other than 1 to 4
     * marks the register good without changing value.
     */
    protected void updateValue(ModbusClient mc, int base, boolean unsigned) {
        good = (mc.getResult() == 0);
        int func = mc.getFunction();
        if (good) {
            // Functions 1/2: coils and discrete inputs
            if (func == 2 || func == 1) 
                value = mc.getResponseBit(base) ? 1 : 0;
            // Functions 3/4: holding and input registers
            if (func == 4 || func == 3)
                value = mc.getResponseRegister(base, unsigned);
        }
    }


}
