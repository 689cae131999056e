#include "shape.h"

double Square::area() const {
  return side * side;
}

double Circle::area() const {
  if (radius <= 0) {
    return 0;
  }
  return 3.14159 * radius * radius;
}
