// Shapes and their areas.
class Shape {
public:
  virtual ~Shape() {}
  virtual double area() const = 0;
};

class Square : public Shape {
public:
  double side = 1;
  double area() const override;
};

class Circle : public Shape {
public:
  double radius = 1;
  double area() const override;
};
