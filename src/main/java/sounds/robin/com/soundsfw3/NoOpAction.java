package sounds.robin.com.soundsfw3;

import l9.s_2;

import w9.a_2;

import x9.m_2;

final class NoOpAction extends m_2 implements a_2 {
    public static final NoOpAction INSTANCE = new NoOpAction();

    NoOpAction() {
        super(0);
    }

    public final void invoke() {
    }

    @Override
    public Object c() {
        invoke();
        return s_2.a;
    }
}
