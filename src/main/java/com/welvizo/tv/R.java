package com.welvizo.tv;

public final class R {
    private R() {}
    
    public static final class drawable {
        public static int ic_launcher = 0x7f050057;
        public static int welvizo_launcher = 0x7f050059;
        public static int ic_launcher_banner = 0x7f050058;
        public static int welvizo_launcher_banner = 0x7f05005a;
        
        private drawable() {}
    }
    
    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        
        private style() {}
    }
    
    public static final class xml {
        public static int update_paths = 0x7f0e0000;
        
        private xml() {}
    }
}
