package club.telsatec.circum

// Circum Version Major.Minor.Build
const val CIRCUM_VERSION = "1.0.10"
