package com.zalsaro.dingdang;

/** 资源 id 映射，对应 res/ 下的资源。 */
public final class R {
    private R() {}

    public static final class color {
        public static int deep = 2131034161;
        public static int deep_light = 2131034162;
        public static int paper = 2131034189;
        public static int amber = 2131034139;
        public static int amber_text = 2131034141;
        public static int ok = 2131034188;
        public static int bad = 2131034148;
        public static int bad_soft = 2131034149;
        public static int card = 2131034160;
        public static int text = 2131034210;
        public static int text_dim = 2131034211;
        public static int amber_soft = 2131034140;
        public static int line = 2131034173;
        private color() {}
    }

    public static final class drawable {
        public static int ic_notify = 2131165277;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Ding = 2131624202;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }
}
