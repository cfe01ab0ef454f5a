/*
 * Holds license names as public string constants and groups a subset of them into two
 * package-private lists, PLUGINS and PRODUCTS. Each constant is a compile-time constant, so it is
 * inlined where referenced and usable in switch labels. The lists are read-only, ordered
 * independently of the declarations, and matched by exact, case-sensitive string equality.
 */
package beldetia.license;

import java.util.List;

/**
 * This is a statically defined listing of BeldeTia software product names.
 */
public class LicenseGlobals {

    public static final String MARVIN_APPLETS = "Marvin Applets";
    public static final String MARVIN_BEANS = "Marvin Beans";
    public static final String MARVIN_LIVE = "Marvin Live";
    /**
     * MARVIN_JS and BIOEDDIE are in neither PLUGINS nor PRODUCTS, so checks against those lists do
     * not match them.
     */
    public static final String MARVIN_JS = "Marvin for JavaScript";
    public static final String BIOEDDIE = "Biomolecule Editor";
    public static final String INSTANT_JCHEM = "Instant JChem";
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    public static final String INSTANT_JCHEM_SERVER = "Instant JChem Server";
    public static final String INSTANT_JCHEM_PIVOTING = "Instant JChem Pivoting";
    public static final String INSTANT_JCHEM_STANDARD = "Instant JChem Standard";
    public static final String INSTANT_JCHEM_ENTERPRISE = "Instant JChem Enterprise";
    public static final String JCHEM = "JChem Base";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String POSTGRES_CARTRIDGE = "Postgres Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    public static final String CHEM_CURATOR_COMPOUND = "ChemCurator Compound";
    public static final String CHEM_CURATOR_FULL = "ChemCurator Full";
    public static final String MARKUSH_EDITOR = "Markush Editor";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String JCHEM_FOR_OFFICE = "JChem for Office";
    /**
     * BELDETIA_NET_API and JCHEM_FOR_OFFICE_JAVA_API belong to neither list.
     */
    public static final String BELDETIA_NET_API = "BeldeTia .NET API";
    public static final String JCHEM_FOR_OFFICE_JAVA_API = "JChem for Office Java API";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String SOAP = "Web Services Server";
    public static final String JCHEM_FOR_SHAREPOINT = "JChem for SharePoint";
    public static final String JCHEM_FOR_SHAREPOINT_SEARCH = "JChem for SharePoint Search";
    /**
     * Both CHEMLOCATOR constants are also absent from PLUGINS and PRODUCTS.
     */
    public static final String CHEMLOCATOR_PERSONAL = "ChemLocator Personal";
    public static final String CHEMLOCATOR_SERVER = "ChemLocator Server";
    public static final String STRUCTURE_CHECKER = "Structure Checker";
    /**
     * ALIGNMENT is the one name placed in both PLUGINS and PRODUCTS, so a lookup in either list
     * matches it.
     */
    public static final String ALIGNMENT = "3D Alignment";
    public static final String SCREEN_3D = "3D Screen";
    /**
     * MCES and the constants from AUTOMAPPER through COMPLIANCE_CHECKER are in neither list.
     */
    public static final String MCES = "MCES";
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String ECFP_FCFP = "ECFP/FCFP";
    public static final String REGISTRATION_SYSTEM = "Registration System";
    public static final String AUTOMAPPER = "Automapper";
    public static final String PLEXUS = "Plexus";
    public static final String OVERLAP = "Overlap";
    public static final String MADFAST = "MadFast";
    public static final String PLEXUS_CONNECT = "Plexus Connect";
    public static final String PLEXUS_DESIGN = "Plexus Design";
    public static final String PLEXUS_ANALYSIS = "Plexus Analysis";
    public static final String PLEXUS_REGISTRATION = "Plexus Registration";
    public static final String BIOMOLECULE_TOOLKIT = "Biomolecule Toolkit";
    public static final String COMPLIANCE_CHECKER = "Compliance Checker";
    public static final String JCHEM_MICROSERVICES = "JChem Microservices";
    /**
     * The concatenation is folded at compile time, so the value is one interned string identical
     * to a single literal with a space between the two parts.
     */
    public static final String JCHEM_MICROSERVICES_STRUCTURE = "JChem " +
        "Microservices Structure Manipulation";
    public static final String JCHEM_MICROSERVICES_IO = "JChem Microservices IO";
    public static final String JCHEM_MICROSERVICES_DB = "JChem Microservices DB";
    public static final String JCHEM_MICROSERVICES_CALC = "JChem Microservices " +
        "Calculations";
    public static final String JCHEM_MICROSERVICES_STRUCTURE_CHECKER = "JChem " +
        "Microservices Structure Checker";
    public static final String JCHEM_MICROSERVICES_REACTOR = "JChem " +
        "Microservices Reactor";
    public static final String JCHEM_MICROSERVICES_REACTOR_DB = "JChem " +
        "Microservices Reactor DB";
    public static final String JCHEM_MICROSERVICES_SEARCH = "JChem " +
        "Microservices Stateless Search";
    public static final String JCHEM_MICROSERVICES_MARKUSH = "JChem " +
        "Microservices Markush Enumeration";
    public static final String JCHEM_MICROSERVICES_MARKUSH_DB = "JChem " +
        "Microservices Markush DB";
    public static final String JCHEM_MICROSERVICES_CHORAL = "JChem " +
        "Microservices Choral";
    public static final String JCHEM_MICROSERVICES_JPC = "JChem " +
        "Microservices JPC";
    /**
     * JCHEM_CHORAL and JCHEM_NEO4J are in PRODUCTS, separate from their microservice counterparts
     * above.
     */
    public static final String JCHEM_CHORAL = "JChem Choral";
    public static final String JCHEM_NEO4J = "JChem Neo4j";
    public static final String PIPELINE_PILOT = "Pipeline Pilot Components";
    public static final String JCHEM_FOR_OFFICE_LITE = "JChem for Office Lite";
    public static final String HTS_CODE_GENERATOR = "HTS Code Generator";
    public static final String PYTHON_API = "Python API";
    /**
     * MMP and STRUCTURAL_CALCULATIONS are in neither list, although they are declared among names
     * that PRODUCTS uses.
     */
    public static final String MMP = "Matched Molecular Pairs";
    public static final String STRUCTURAL_CALCULATIONS = "Structural Calculations";

    // Plugin group constants
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String NMR = "NMR Predictor";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    /**
     * STRUCTURE_TO_NAME is in PLUGINS, while the reverse NAME_TO_STRUCTURE is in PRODUCTS.
     */
    public static final String STRUCTURE_TO_NAME = "Structure to Name";
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";
    /**
     * The constants from ELEMENTAL_ANALYSER_PLUGIN through TPSA_PLUGIN and RESONANCE_PLUGIN sit
     * under the plugin heading but are not in PLUGINS.
     */
    public static final String ELEMENTAL_ANALYSER_PLUGIN = "Elemental Analyser Plugin";
    public static final String TPSA_PLUGIN = "Topological Polar Surface Area Plugin";
    public static final String RESONANCE_PLUGIN = "Resonance Plugin";
    public static final String FREE_PLUGIN = "Free Plugin";
    public static final String ADMET_PLUGIN_GROUP = "ADMET Plugin Group";
    public static final String TRAINER_PLUGIN = "Trainer Plugin";
    /**
     * PHARMACOPHORE_RECOGNITION through MOLSEARCH are absent from both lists.
     */
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";
    public static final String SYNTHESIZER = "Synthesizer";
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    public static final String LIBRARY_MCS = "Library MCS";
    public static final String MOLSEARCH = "Structure Search";
    /**
     * The four JWS constants are the last entries of PLUGINS.
     */
    public static final String JWS_DB = "JWS DB";
    public static final String JWS_IO = "JWS IO";
    public static final String JWS_STRUCTURE = "JWS Structure manipulation";
    public static final String JWS_CALCULATIONS = "JWS Calculations";

    /**
     * JCHEM_PYLON and JCHEM_MICROSERVICES_BASE are in neither list, unlike the other
     * JCHEM_MICROSERVICES names.
     */
    public static final String JCHEM_PYLON = "JChem Pylon";

    public static final String JCHEM_MICROSERVICES_BASE = "JChem Microservices Base";

    /**
     * All four JC4O bundle constants are in PRODUCTS.
     */
    public static final String JC4O_BASIC_BUNDLE = "JC4O Basic Bundle";

    public static final String JC4O_STRUCTURAL_BUNDLE = "JC4O Structural Bundle";

    public static final String JC4O_MEDICINAL_CHEMISTRY_BUNDLE = "JC4O Medicinal Chemistry Bundle";

    public static final String JC4O_DISCOVERY_BUNDLE = "JC4O Discovery Bundle";

    /**
     * The three IJC bundle constants appear in neither list.
     */
    public static final String IJC_STRUCTURAL_BUNDLE = "IJC Structural Bundle";

    public static final String IJC_MEDICINAL_CHEMISTRY_BUNDLE = "IJC Medicinal Chemistry Bundle";

    public static final String IJC_COMPUTATIONAL_CHEMISTRY_BUNDLE = "IJC Computational Chemistry Bundle";

    /**
     * MARVIN_PRO comes last among the Marvin tier names in PRODUCTS, after MARVIN_PROMOTION.
     */
    public static final String MARVIN_PRO = "Marvin Pro";

    public static final String MARVIN_ESSENTIAL = "Marvin Essential";

    public static final String MARVIN_ADVANCED = "Marvin Advanced";

    public static final String MARVIN_ELITE = "Marvin Elite";

    public static final String MARVIN_PROMOTION = "Marvin Promotion";

    /**
     * The four DESIGN_HUB constants are in PRODUCTS in their declared order.
     */
    public static final String DESIGN_HUB = "Design Hub";

    public static final String DESIGN_HUB_ENTERPRISE = "Design Hub - Enterprise";

    public static final String DESIGN_HUB_ENTERPRISE_PLUS = "Design Hub - Enterprise Plus";

    public static final String DESIGN_HUB_SYNTHESIS_COLLABORATOR = "Design Hub - Synthesis Collaborator";

    public static final String MARVIN_PRESENTER_BUNDLE = "Marvin Presenter Bundle";

    public static final String MARVIN_FOR_OFFICE_BUNDLE = "Marvin for Office Bundle";

    public static final String CHEMISTRY_FOR_OFFICE_BUNDLE = "Chemistry for Office";

    /**
     * The private constructor and the absence of instance members mean the constants are reached
     * only through the class name.
     */
    private LicenseGlobals() {

    }

    /**
     * List.of returns an unmodifiable list: adding or removing throws
     * UnsupportedOperationException, and contains(null) can throw NullPointerException instead of
     * returning false. Because every element is a compile-time constant, the lists are complete
     * however they are ordered relative to the declarations. Package-private, so only code in
     * beldetia.license can read it.
     */
    final static List<String> PLUGINS = List.of(
        PROTONATION_PLUGIN_GROUP, PARTITIONING_PLUGIN_GROUP, CHARGE_PLUGIN_GROUP, NMR,
        ISOMERS_PLUGIN_GROUP, CONFORMATION_PLUGIN_GROUP, ALIGNMENT, GEOMETRY_PLUGIN_GROUP, HUCKEL_ANALYSIS_PLUGIN, REFRACTIVITY_PLUGIN, HBDA_PLUGIN,
        MARKUSH_ENUM_PLUGIN, SOLUBILITY_PLUGIN, STRUCTURE_TO_NAME, STRUCTURAL_FRAMEWORKS_PLUGIN, PREDICTOR_PLUGIN, FREE_PLUGIN, ADMET_PLUGIN_GROUP, TRAINER_PLUGIN,
        JWS_DB, JWS_IO, JWS_STRUCTURE, JWS_CALCULATIONS
    );

    /**
     * Same unmodifiable, package-private form as PLUGINS; contains compares each entry with
     * String.equals, so a name differing only in case or spacing is not found. The order is the
     * iteration order and differs from the declaration order, with PYTHON_API last.
     */
    final static List<String> PRODUCTS = List.of(
        MARVIN_APPLETS, MARVIN_BEANS, INSTANT_JCHEM, INSTANT_JCHEM_VIZ, INSTANT_JCHEM_SERVER,
        INSTANT_JCHEM_PIVOTING, INSTANT_JCHEM_STANDARD, INSTANT_JCHEM_ENTERPRISE, JCHEM, CARTRIDGE,
        STANDARDIZER, SCREEN, REACTOR, FRAGMENTER, JKLUSTOR, METABOLIZER,
        MARKUSH_EDITOR, MARKUSH_SEARCH, CHEM_CURATOR_COMPOUND, CHEM_CURATOR_FULL, NAME_TO_STRUCTURE, DOCUMENT_TO_STRUCTURE,
        JCHEM_FOR_EXCEL, JCHEM_FOR_OFFICE, CALCULATIONS_PACK, SOAP, JCHEM_FOR_SHAREPOINT, JCHEM_FOR_SHAREPOINT_SEARCH,
        STRUCTURE_CHECKER, ALIGNMENT, SCREEN_3D, MOLECULAR_DESCRIPTORS, ECFP_FCFP, REGISTRATION_SYSTEM, PLEXUS,
        MARVIN_LIVE, POSTGRES_CARTRIDGE, JCHEM_MICROSERVICES, JCHEM_MICROSERVICES_CALC, JCHEM_MICROSERVICES_CHORAL, JCHEM_MICROSERVICES_DB,
        JCHEM_MICROSERVICES_IO, JCHEM_MICROSERVICES_JPC, JCHEM_MICROSERVICES_MARKUSH, JCHEM_MICROSERVICES_MARKUSH_DB, JCHEM_MICROSERVICES_REACTOR,
        JCHEM_MICROSERVICES_REACTOR_DB,
        JCHEM_MICROSERVICES_SEARCH, JCHEM_MICROSERVICES_STRUCTURE, JCHEM_MICROSERVICES_STRUCTURE_CHECKER, JCHEM_CHORAL, JCHEM_NEO4J,
        PIPELINE_PILOT, JCHEM_FOR_OFFICE_LITE, HTS_CODE_GENERATOR,
        JC4O_BASIC_BUNDLE, JC4O_STRUCTURAL_BUNDLE, JC4O_MEDICINAL_CHEMISTRY_BUNDLE, JC4O_DISCOVERY_BUNDLE,
        MARVIN_ESSENTIAL, MARVIN_ADVANCED, MARVIN_ELITE, MARVIN_PROMOTION, MARVIN_PRO,
        MARVIN_PRESENTER_BUNDLE, MARVIN_FOR_OFFICE_BUNDLE, CHEMISTRY_FOR_OFFICE_BUNDLE, DESIGN_HUB, DESIGN_HUB_ENTERPRISE,
        DESIGN_HUB_ENTERPRISE_PLUS, DESIGN_HUB_SYNTHESIS_COLLABORATOR, PYTHON_API
    );


}
