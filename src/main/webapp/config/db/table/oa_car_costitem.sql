create table oa_car_costitem
(
id int identity not null,
name varchar(255) null,
displayorder int null,
systemitem int null,
primary key (id)
)
