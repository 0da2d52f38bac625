// Stand-in for uk.co.deanwild:materialshowcaseview, which no registry here serves: the settings
// that a MaterialShowcaseSequence is given. The app sets none of them.
package uk.co.deanwild.materialshowcaseview

class ShowcaseConfig
