/*
 * Interprets two fixed routines of a 64-bit x86 executable image, with the iced decoder supplying
 * instructions and pe supplying code and data bytes. loop passes one index in CX to one routine
 * and returns what that routine leaves in EAX. archive runs another routine over a private 4 KiB
 * stack and a writable copy of a 5,920-byte table, and collects the integer arrays passed to one
 * called routine. Both reset and reuse the same register, defined-bit and flag fields and the
 * decoded-instruction cache, so an instance runs one routine at a time. Any unhandled instruction,
 * operand, register, address or call target, leaving the routine's range, or running out of steps,
 * raises the same IOException.
 */
package org.jalvedex.port;

import com.github.icedland.iced.x86.Instruction;
import com.github.icedland.iced.x86.MemorySize;
import com.github.icedland.iced.x86.Mnemonic;
import com.github.icedland.iced.x86.OpKind;
import com.github.icedland.iced.x86.Register;
import com.github.icedland.iced.x86.dec.Decoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SteamAccessors {

    /**
     * Image base: an RVA plus BASE gives the absolute address the decoder and the routines use,
     * and subtracting it goes back.
     */
    static final long BASE = 0x140000000L;

    /**
     * Address of the private stack, chosen far below BASE so the stack and image regions cannot
     * overlap.
     */
    private static final long STACK = 0x01000000;

    /**
     * Absolute address of the table that archive copies and lets the interpreted code write to.
     */
    private static final long CATALOG = BASE + 0x3C3A60;

    private final SteamPe pe;

    /**
     * Keyed by RVA and shared by both routines, so each address is decoded at most once per
     * instance.
     */
    private final Map<Integer, Instruction> decoded = new HashMap<>();

    /**
     * Indexed 0 to 15 in RAX..R15 order.
     */
    private final long[] registers = new long[16];

    /**
     * Bit mask per register of which bits hold a known value; reading any bit not set here is
     * rejected instead of using a guessed value.
     */
    private final long[] defined = new long[16];

    private boolean zero;

    private boolean sign;

    private boolean carry;

    private boolean overflow;

    /**
     * zero, sign, carry and overflow mean something only while this is true; conditional jumps
     * refuse to run before some instruction has set them.
     */
    private boolean flagsValid;

    SteamAccessors(SteamPe pe) {

        this.pe = pe;

    }

    Instruction instruction(int rva) throws IOException {

        Instruction instruction = decoded.get(rva);

        if (instruction == null) {

            // 15 bytes is the longest possible x86 instruction; giving the decoder the absolute IP
            // makes RIP-relative addresses and branch targets come out absolute.
            instruction = new Decoder(64, pe.rva(rva, 15),

                    BASE + rva).decode();

            // Prefixes this interpreter does not model are refused, so their effects are never
            // silently ignored.
            if (instruction.isInvalid() || instruction.hasSegmentPrefix()

                    || instruction.getLockPrefix() || instruction.getRepPrefix()) {

                throw rejected();

            }

            decoded.put(rva, instruction);

        }

        return instruction;

    }

    /**
     * Every unsupported case uses this one message, so callers see a single failure kind.
     */
    private static IOException rejected() {

        return new IOException("Unsupported Steam metadata accessor");

    }

    /**
     * Turns any width of a general register into its 0 to 15 slot, relying on iced numbering each
     * width contiguously in RAX..R15 order; values between BL and SPL, and any other register, are
     * rejected.
     */
    private static int registerIndex(int register) throws IOException {

        if (register >= Register.RAX && register <= Register.R15)

            return register - Register.RAX;

        if (register >= Register.EAX && register <= Register.R15D)

            return register - Register.EAX;

        if (register >= Register.AX && register <= Register.R15W)

            return register - Register.AX;

        if (register >= Register.AL && register <= Register.BL)

            return register - Register.AL;

        // SPL..R15L map onto the registers after RBX
        if (register >= Register.SPL && register <= Register.R15L)

            return register - Register.SPL + 4;

        throw rejected();

    }

    /**
     * Calls registerIndex only so that unsupported registers are rejected before their size is
     * used.
     */
    private static int registerSize(int register) throws IOException {

        registerIndex(register);

        return Register.getSize(register);

    }

    /**
     * Returns 0 for NONE, so an absent base or index register adds nothing in address. For
     * example, after writing only AL into a register with no defined bits, reading AX throws
     * because bits 8 to 15 are unknown.
     */
    private long reg(int register) throws IOException {

        if (register == Register.NONE) {

            return 0;

        }

        int index = registerIndex(register);

        long mask = mask(registerSize(register));

        if ((defined[index] & mask) != mask) {

            throw rejected();

        }

        return registers[index] & mask;

    }

    private void reg(int register, long value) throws IOException {

        int index = registerIndex(register);

        int size = registerSize(register);

        long mask = mask(size);

        // As on x86, a 32- or 64-bit write clears the upper bits and makes the whole register
        // known, while 8- and 16-bit writes merge: writing 0xAB to AL over 0x12345678 gives
        // 0x123456AB.
        registers[index] = size >= 4 ? value & mask

                : registers[index] & ~mask | value & mask;

        defined[index] = size >= 4 ? -1 : defined[index] | mask;

    }

    private long address(Instruction instruction) throws IOException {

        // iced has already resolved the RIP-relative target from the IP given at decode time.
        if (instruction.getMemoryBase() == Register.RIP) {

            return instruction.ipRelativeMemoryAddress();

        }

        // Throws if the base or index register is not fully defined; the sum wraps in 64 bits.
        return reg(instruction.getMemoryBase())

                + reg(instruction.getMemoryIndex()) * instruction.getMemoryIndexScale()

                + instruction.getMemoryDisplacement64();

    }

    private int size(Instruction instruction, int operand) throws IOException {

        return instruction.getOpKind(operand) == OpKind.REGISTER

                ? registerSize(instruction.getOpRegister(operand))

                : MemorySize.getSize(instruction.getMemorySize());

    }

    /**
     * Memory operands are read straight from the image through pe; the MOV handling in archive
     * reads memory on its own so that stack and table writes are visible.
     */
    private long read(Instruction instruction, int operand) throws IOException {

        int kind = instruction.getOpKind(operand);

        if (kind == OpKind.REGISTER) {

            return reg(instruction.getOpRegister(operand));

        }

        if (kind == OpKind.MEMORY) {

            // Addresses below BASE or more than 2 GiB above it cannot be turned into an int RVA.
            long rva = address(instruction) - BASE;

            if (rva < 0 || rva > Integer.MAX_VALUE) {

                throw rejected();

            }

            return pe.integer((int) rva, MemorySize.getSize(instruction.getMemorySize()));

        }

        if (kind == OpKind.NEAR_BRANCH64) {

            return instruction.getNearBranch64();

        }

        if (kind >= OpKind.IMMEDIATE8 && kind <= OpKind.IMMEDIATE32TO64) {

            return instruction.getImmediate(operand);

        }

        throw rejected();

    }

    /**
     * Only register destinations are supported; a memory destination is rejected.
     */
    private void put(Instruction instruction, long value) throws IOException {

        if (instruction.getOp0Kind() != OpKind.REGISTER) {

            throw rejected();

        }

        reg(instruction.getOp0Register(), value);

    }

    /**
     * Sets the four flags for size bytes the way x86 defines them for ADD, SUB and CMP, working
     * only on the operand-sized bits.
     */
    private void flags(long left, long right, long result, int size, boolean subtract) {

        long mask = mask(size);

        long signBit = 1L << (size * 8 - 1);

        left &= mask;

        right &= mask;

        result &= mask;

        zero = result == 0;

        sign = (result & signBit) != 0;

        // For subtraction, carry means a borrow (left below right, unsigned); for addition, it
        // means the result wrapped below left.
        carry = subtract ? Long.compareUnsigned(left, right) < 0

                : Long.compareUnsigned(result, left) < 0;

        long difference = right ^ left;

        // Overflow when the signs go wrong: for 8-bit CMP 0x80, 1 the result 0x7F, (0x7F^0x80) &
        // (1^0x80) & 0x80 is nonzero, so overflow is set, while carry stays clear because 0x80 is
        // not below 1.
        overflow = ((result ^ left) & (subtract ? difference : ~difference) & signBit) != 0;

        flagsValid = true;

    }

    // Emulates the executable's lookup routine for the given index and returns EAX.
    int loop(int index) throws IOException {

        // 8,372 fits in 16 bits, which is why only the low 16 bits of RCX are marked defined
        // below; the routine must read the index as CX or narrower, or reg rejects it.
        if (index < 1 || index > 8_372) {

            throw rejected();

        }

        Arrays.fill(registers, 0);

        Arrays.fill(defined, 0);

        registers[Register.RCX - Register.RAX] = index;

        defined[Register.RCX - Register.RAX] = 0xffff;

        flagsValid = false;

        // Starting address of the routine; execution must stay within [A44D0, A4C58) relative to
        // BASE.
        long rip = BASE + 0xA44D0;

        // The step cap stops a loop in the interpreted code from running forever; reaching it
        // rejects.
        for (int step = 0; step < 10_000; step++) {

            if (rip < BASE + 0xA44D0

                    || rip >= BASE + 0xA4C58) {

                throw rejected();

            }

            Instruction instruction = instruction((int) (rip - BASE));

            rip = instruction.getNextIP();

            // An instruction may end exactly at the range end, but the next one cannot start
            // there.
            if (rip > BASE + 0xA4C58) {

                throw rejected();

            }

            int mnemonic = instruction.getMnemonic();

            if (mnemonic == Mnemonic.RET) {

                // EAX must have been fully written by the routine, otherwise reg rejects.
                return (int) reg(Register.EAX);

            }

            if (mnemonic == Mnemonic.MOV || mnemonic == Mnemonic.MOVZX || mnemonic == Mnemonic.MOVSX

                    || mnemonic == Mnemonic.MOVSXD) {

                long value = read(instruction, 1);

                if (mnemonic == Mnemonic.MOVSX || mnemonic == Mnemonic.MOVSXD) {

                    // MOVZX needs no extra step because read already masks to the source size.
                    // MOVSX of byte 0xF0 shifts by 56 and back to -16, and put then masks it to
                    // the destination width.
                    int shift = 64 - size(instruction, 1) * 8;

                    value = value << shift >> shift;

                }

                put(instruction, value);

            } else if (mnemonic == Mnemonic.LEA) {

                put(instruction, address(instruction));

            } else if (mnemonic == Mnemonic.XOR

                    && instruction.getOp0Kind() == OpKind.REGISTER

                    && instruction.getOp1Kind() == OpKind.REGISTER

                    && instruction.getOp0Register() == instruction.getOp1Register()) {

                // Only the self-XOR zeroing form is handled; it clears the register and sets flags
                // as for a zero result, so ZF is set and CF and OF are clear.
                put(instruction, 0);

                flags(0, 0, 0, size(instruction, 0), false);

            } else if (mnemonic == Mnemonic.CMP || mnemonic == Mnemonic.DEC

                    || mnemonic == Mnemonic.ADD || mnemonic == Mnemonic.SUB) {

                long left = read(instruction, 0);

                long right = mnemonic == Mnemonic.DEC ? 1 : read(instruction, 1);

                boolean subtract = mnemonic != Mnemonic.ADD;

                // Saved before flags overwrites them, so DEC can put the earlier carry back.
                boolean preserveCarry = carry;

                boolean preserve = flagsValid;

                long result = subtract ? left - right : left + right;

                flags(left, right, result, size(instruction, 0), subtract);

                // DEC leaves the carry flag untouched
                if (mnemonic == Mnemonic.DEC) {

                    // DEC keeps the old carry, so it needs flags set by an earlier instruction;
                    // otherwise the kept carry would be unknown.
                    if (!preserve) {

                        throw rejected();

                    }

                    carry = preserveCarry;

                }

                // CMP sets flags only; DEC, ADD and SUB also store the result in operand 0.
                if (mnemonic != Mnemonic.CMP) {

                    put(instruction, result);

                }

            } else if (mnemonic == Mnemonic.JNE) {

                if (!flagsValid) {

                    throw rejected();

                }

                boolean taken = !zero;

                if (taken) {

                    // For branch operands, read returns the absolute target address.
                    rip = read(instruction, 0);

                }

            } else if (mnemonic == Mnemonic.JE) {

                if (!flagsValid) {

                    throw rejected();

                }

                boolean taken = zero;

                if (taken) {

                    rip = read(instruction, 0);

                }

            } else if (mnemonic == Mnemonic.JA) {

                if (!flagsValid) {

                    throw rejected();

                }

                // Unsigned above: taken only when CF and ZF are both clear.
                boolean taken = !carry && !zero;

                if (taken) {

                    rip = read(instruction, 0);

                }

            } else if (mnemonic == Mnemonic.JMP) {

                rip = read(instruction, 0);

            } else if (mnemonic == Mnemonic.JG) {

                if (!flagsValid) {

                    throw rejected();

                }

                // Signed greater: ZF clear and SF equal to OF.
                boolean taken = !zero && sign == overflow;

                if (taken) {

                    rip = read(instruction, 0);

                }

            } else {

                throw rejected();

            }

        }

        throw rejected();

    }

    /**
     * Looks at the private stack first, then the table copy, then the image. The table lies inside
     * the image range, so that order makes reads see earlier emulated writes. The bounds are
     * written as offset <= length - size so they cannot overflow: on the 0x1000-byte stack, 8
     * bytes at offset 0xFF8 pass and at 0xFF9 are rejected.
     */
    private byte[] localRead(long address, int length, Archive archive,

                             byte[] stack) throws IOException {

        if (address >= STACK && address - STACK <= stack.length - length) {

            int offset = (int) (address - STACK);

            return Arrays.copyOfRange(stack, offset, offset + length);

        }

        if (address >= CATALOG && address - CATALOG <= archive.rows.length - length) {

            int offset = (int) (address - CATALOG);

            return Arrays.copyOfRange(archive.rows, offset, offset + length);

        }

        if (address >= BASE && address - BASE <= Integer.MAX_VALUE) {

            return pe.rva((int) (address - BASE), length);

        }

        throw rejected();

    }

    /**
     * Only the stack and the table copy can be written; a write to any other image address is
     * rejected.
     */
    private void localWrite(long address, byte[] value, Archive archive,

                            byte[] stack) throws IOException {

        if (address >= STACK && address - STACK <= stack.length - value.length) {

            System.arraycopy(value, 0, stack, (int) (address - STACK), value.length);

        } else if (address >= CATALOG

                && address - CATALOG <= archive.rows.length - value.length) {

            System.arraycopy(value, 0, archive.rows, (int) (address - CATALOG), value.length);

        } else {

            throw rejected();

        }

    }

    /**
     * Little-endian, low byte first: 0x0102 with length 2 gives {0x02, 0x01}.
     */
    private static byte[] little(long value, int length) {

        byte[] bytes = new byte[length];

        for (int index = 0; index < length; index++) {

            bytes[index] = (byte) (value >>> (index * 8));

        }

        return bytes;

    }

    /**
     * Inverse of the other little; 8 bytes fill the whole long.
     */
    private static long little(byte[] bytes) {

        long value = 0;

        for (int index = 0; index < bytes.length; index++) {

            value |= (bytes[index] & 0xffL) << (index * 8);

        }

        return value;

    }

    // Emulates the executable's catalog initializer on a private stack and catalog copy.
    Archive archive() throws IOException {

        Archive archive = new Archive();

        // The table starts as the image's own bytes at CATALOG's RVA and is then changed by the
        // interpreted stores.
        System.arraycopy(pe.rva(0x3C3A60, archive.rows.length), 0,

                archive.rows, 0, archive.rows.length);

        byte[] stack = new byte[0x1000];

        // Stand for XMM0 and XMM1, the only vector registers this routine may use.
        byte[][] vectors = new byte[2][16];

        Arrays.fill(registers, 0);

        // Every general register starts known and zero here, unlike loop.
        Arrays.fill(defined, -1);

        // The stack pointer starts in the middle, leaving 2 KiB for pushes below and 2 KiB for
        // offsets above.
        reg(Register.RSP, STACK + 0x800);

        long rip = BASE + 0x1E50;

        int leaveCalls = 0;

        int literalCalls = 0;

        // No jump mnemonic is accepted, so the routine runs straight through and rip only moves
        // forward.
        for (int step = 0; step < 2_000; step++) {

            if (rip < BASE + 0x1E50

                    || rip > BASE + 0x40BD) {

                throw rejected();

            }

            Instruction instruction = instruction((int) (rip - BASE));

            rip = instruction.getNextIP();

            int mnemonic = instruction.getMnemonic();

            if (mnemonic == Mnemonic.RET) {

                // A completed run must have recorded exactly 73 arrays and seen one call to each
                // counted target, and the last row, row 73 of the 74 rows of 80 bytes, must start
                // with 0xffffffff.
                if (archive.flags.size() != 73 || leaveCalls != 1 || literalCalls != 1

                        || archive.value(73, 0, 4) != 0xffffffffL) {

                    throw rejected();

                }

                return archive;

            }

            if (mnemonic == Mnemonic.NOP) {

                continue;

            }

            if (mnemonic == Mnemonic.XORPS) {

                if (instruction.getOp0Register() != Register.XMM0

                        || instruction.getOp1Register() != Register.XMM0) {

                    throw rejected();

                }

                Arrays.fill(vectors[0], (byte) 0);

            } else if (mnemonic == Mnemonic.CALL) {

                long target = instruction.getNearBranch64() - BASE;

                // This call is not interpreted. Its effect is applied directly: the 4-byte
                // integers from RDX up to R8 are copied into a new entry of archive.flags, and RCX
                // is returned in RAX.
                if (target == 0x143B0) {

                    long end = reg(Register.RCX) - (CATALOG + 56);

                    long begin = reg(Register.RDX);

                    long limit = reg(Register.R8);

                    // Each call must point RCX at offset 56 of the next row: CATALOG+56 on the
                    // first call, CATALOG+136 on the second. The range must hold 1 to 16 whole
                    // integers.
                    if (end != (long) archive.flags.size() * 80 || limit < begin + 4

                            || limit > begin + 64 || ((limit - begin) % 4) != 0) {

                        throw rejected();

                    }

                    int values = (int) (limit - begin) / 4;

                    int[] flags = new int[values];

                    for (int index = 0; index < flags.length; index++) {

                        // Uses localRead so the values may come from the stack, the table or the
                        // image.
                        flags[index] = (int) little(

                                localRead(begin + index * 4L, 4, archive, stack));

                    }

                    archive.flags.add(flags);

                    reg(Register.RAX, reg(Register.RCX));

                } else if (target == 0x17DA04) {

                    // These two targets are not interpreted; they are only counted for the check
                    // at RET.
                    leaveCalls++;

                } else if (target == 0x17D5C0) {

                    literalCalls++;

                } else {

                    throw rejected();

                }

            } else if (mnemonic == Mnemonic.PUSH) {

                // PUSH and POP move 8 bytes little-endian through the private stack, like a 64-bit
                // push and pop.
                long stackPointer = reg(Register.RSP) - 8;

                localWrite(stackPointer, little(reg(instruction.getOp0Register()), 8),

                        archive, stack);

                reg(Register.RSP, stackPointer);

            } else if (mnemonic == Mnemonic.POP) {

                long stackPointer = reg(Register.RSP);

                reg(instruction.getOp0Register(),

                        little(localRead(stackPointer, 8, archive, stack)));

                reg(Register.RSP, stackPointer + 8);

            } else if (mnemonic == Mnemonic.MOV) {

                // Memory sources go through localRead, not read, so values earlier stored to the
                // stack or the table are seen.
                long value = instruction.getOp1Kind() == OpKind.MEMORY

                        ? little(localRead(address(instruction),

                        MemorySize.getSize(instruction.getMemorySize()), archive, stack))

                        : read(instruction, 1);

                if (instruction.getOp0Kind() == OpKind.MEMORY) {

                    // An immediate stored to memory is written at the memory operand's width.
                    localWrite(address(instruction), little(value,

                            MemorySize.getSize(instruction.getMemorySize())), archive, stack);

                } else {

                    put(instruction, value);

                }

            } else if (mnemonic == Mnemonic.LEA) {

                put(instruction, address(instruction));

            } else if (mnemonic == Mnemonic.XOR) {

                // In this routine XOR, ADD and SUB do not track flags, which are never needed
                // because no conditional jump is accepted.
                put(instruction, read(instruction, 0) ^ read(instruction, 1));

            } else if (mnemonic == Mnemonic.SUB || mnemonic == Mnemonic.ADD) {

                // SUB becomes addition of the negated operand: sub rsp, 0x28 lowers RSP by 0x28.
                long delta = (mnemonic == Mnemonic.ADD ? 1 : -1) * read(instruction, 1);

                put(instruction, read(instruction, 0) + delta);

            } else if (mnemonic == Mnemonic.MOVDQA || mnemonic == Mnemonic.MOVDQU) {

                // Copies 16 bytes between memory and XMM0 or XMM1; any other vector register is
                // rejected.
                if (instruction.getOp0Kind() == OpKind.MEMORY) {

                    int register = instruction.getOp1Register() - Register.XMM0;

                    if (register < 0 || register >= 2) {

                        throw rejected();

                    }

                    localWrite(address(instruction), vectors[register], archive, stack);

                } else {

                    int register = instruction.getOp0Register() - Register.XMM0;

                    if (register < 0 || register >= 2) {

                        throw rejected();

                    }

                    vectors[register] = localRead(address(instruction), 16, archive, stack);

                }

            } else {

                throw rejected();

            }

        }

        throw rejected();

    }

    /**
     * Size 8 needs its own case because Java masks shift counts to 6 bits, so 1L << 64 is 1 and
     * would give a mask of 0; size 2 gives 0xFFFF.
     */
    private static long mask(int size) {

        return size == 8 ? -1 : (1L << size * 8) - 1;

    }

    /**
     * Result of archive: the changed table plus the integer arrays in call order, where entry n
     * came from the call aimed at row n.
     */
    static final class Archive {

        /**
         * 74 rows of 80 bytes.
         */
        final byte[] rows = new byte[5_920];

        final List<int[]> flags = new ArrayList<>();

        /**
         * Reads bytes little-endian from row*80+column; row 73, column 0, 4 bytes covers offsets
         * 5840 to 5843.
         */
        long value(int row, int column, int bytes) {

            long value = 0;

            for (int index = 0; index < bytes; index++) {

                value |= (rows[row * 80 + column + index] & 0xffL) << (index * 8);

            }

            return value;

        }

    }

}
