create table dict_college
(
id int identity not null,
shen_no varchar(50) null,
shen_name varchar(255) null,
college_no varchar(50) null,
college_name varchar(255) null,
primary key (id)
)
